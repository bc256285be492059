/*
 * A Runnable that stores an outer MainActivity$10 instance together with five strings and one
 * boolean. When run, it passes those six values to a method on that outer instance.
 */
package com.ralroza.lyricmusic.activity.main;

public final /* synthetic */ class MainActivity$10$$ExternalSyntheticLambda3 implements Runnable {
    public final /* synthetic */ MainActivity$10 f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ String f$6;

    public /* synthetic */ MainActivity$10$$ExternalSyntheticLambda3(MainActivity$10 outer, String first, String second, String third, String fourth, boolean flag, String fifth) {
        this.f$0 = outer;
        this.f$1 = first;
        this.f$2 = second;
        this.f$3 = third;
        this.f$4 = fourth;
        this.f$5 = flag;
        this.f$6 = fifth;
    }

    @Override
    public final void run() {
        // The values are forwarded in constructor order, with the boolean between the fourth and
        // fifth strings, so constructor callers must keep that position.
        this.f$0._lambda$run$0$com_ralroza_lyricmusic_activity_main_MainActivity$10(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
