/*
 * An on-screen keyboard view with three swappable key pages (capitals, small letters and symbols)
 * that turns key clicks into calls on an OnKeyBoardClickListener. Each constructor inflates the
 * same layout and wires every key in the rows of each page to report its button text. It also
 * wires the space, delete and link buttons to addChar, deleteChar and confirm. Only one page is
 * tracked as current in curLayout; the three type buttons hide it, show the chosen page and point
 * the link button's right focus at that page's first key. setNextId, getFirstView and getLastView
 * let a host chain D-pad focus into and out of the keyboard, and getLastView follows the current
 * page.
 */
package com.ralroza.lyricmusic.view.keyboard

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.view.children
import com.ralroza.lyricmusic.R
import timber.log.Timber

/**
 * The three constructors run identical bodies, so a change to the wiring has to be made in each of
 * them to keep views built from code and from XML behaving the same.
 */
class HuaxvDeviceKeyBoard : LinearLayout {
    val TAG = "DeviceKeyBoard"

    /**
     * The listener property is read only when a key is clicked, so it may be assigned after
     * construction; clicks before that are dropped by the null-safe call.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.huaxv_layout_device_key_board, this)
        layoutCapital = findViewById(R.id.layout_capital)
        // Each page is expected to hold rows that are LinearLayouts of keys: a direct child that
        // is not a LinearLayout gets no listener, and a row child that is not a Button gets a
        // listener that does nothing.
        layoutCapital.children.forEach { layout ->
            Timber.v("layoutCapital.children")
            if (layout is LinearLayout) {
                layout.children.forEach {
                    Timber.v("layout.children")
                    it.setOnClickListener { view ->
                        if (view is Button) {
                            Timber.v("view is Button")
                            // The button's label is sent as the typed text, so a key types exactly
                            // what it shows; for example, a key labelled "A" calls addChar("A",
                            // key).
                            onKeyBoardClickListener?.addChar(view.text.toString(), view)
                        }
                    }
                }
            }
        }
        layoutSmall = findViewById(R.id.layout_small)
        layoutSmall.children.forEach { layout ->
            if (layout is LinearLayout) {
                layout.children.forEach {
                    it.setOnClickListener{ view ->
                        if (view is Button) {
                            onKeyBoardClickListener?.addChar(view.text.toString(), view)
                        }
                    }
                }
            }
        }
        layoutSymbol = findViewById(R.id.layout_symbol)
        // The symbols page gets the same wiring as the letter pages, without the verbose logging.
        layoutSymbol.children.forEach { layout ->
            if (layout is LinearLayout) {
                layout.children.forEach {
                    it.setOnClickListener{ view ->
                        if (view is Button) {
                            onKeyBoardClickListener?.addChar(view.text.toString(), view)
                        }
                    }
                }
            }
        }
        // The capitals page is taken as the one on screen at start, and the switch handlers below
        // compare against it to decide what to hide.
        curLayout = layoutCapital
        // Delete carries no text or view, so the listener alone decides what to remove.
        findViewById<View>(R.id.button_delete).setOnClickListener {
            onKeyBoardClickListener?.deleteChar()
        }
        // Space reuses addChar with a single space and passes the space button as the view.
        findViewById<View>(R.id.button_space).setOnClickListener { view ->
            onKeyBoardClickListener?.addChar(" ", view)
        }
        // The link key confirms input and acts as the left edge for D-pad focus into the current
        // page.
        val buttonLink: View = findViewById(R.id.button_link)
        buttonLink.setOnClickListener{
            onKeyBoardClickListener?.confirm()
        }
        // Right focus from the link key lands on the first capital key, matching the starting
        // page.
        buttonLink.nextFocusRightId = R.id.button_capital_1
        findViewById<View>(R.id.button_capital_type).setOnClickListener {
            // Pressing the type button of the page already shown is a no-op, so nothing is hidden
            // or refocused.
            if (curLayout == layoutCapital) {
                return@setOnClickListener
            }
            // The old page is hidden before the new one is shown so that only one page is visible;
            // curLayout then remembers the new page for the next switch and for getLastView.
            curLayout?.visibility = GONE
            layoutCapital.visibility = VISIBLE
            curLayout = layoutCapital
            // This keeps right focus from the link key on the first key of the page now shown
            // rather than on a hidden page.
            buttonLink.nextFocusRightId = R.id.button_capital_1
        }
        findViewById<View>(R.id.button_small_type).setOnClickListener {
            if (curLayout == layoutSmall) {
                return@setOnClickListener
            }
            curLayout?.visibility = GONE
            layoutSmall.visibility = VISIBLE
            curLayout = layoutSmall
            buttonLink.nextFocusRightId = R.id.button_small_1
        }
        findViewById<View>(R.id.button_symbol_type).setOnClickListener {
            if (curLayout == layoutSymbol) {
                return@setOnClickListener
            }
            curLayout?.visibility = GONE
            layoutSymbol.visibility = VISIBLE
            curLayout = layoutSymbol
            buttonLink.nextFocusRightId = R.id.button_symbol_1
        }

        // Left focus from the first key of every page returns to the link key, pairing with the
        // link key's right focus.
        findViewById<View>(R.id.button_capital_1).nextFocusLeftId = R.id.button_link
        findViewById<View>(R.id.button_small_1).nextFocusLeftId = R.id.button_link
        findViewById<View>(R.id.button_symbol_1).nextFocusLeftId = R.id.button_link
    }

    /**
     * This is the constructor used for XML inflation, and its body matches the code constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.huaxv_layout_device_key_board, this)
        layoutCapital = findViewById(R.id.layout_capital)
        layoutCapital.children.forEach { layout ->
            Timber.v("layoutCapital.children")
            if (layout is LinearLayout) {
                layout.children.forEach {
                    Timber.v("layout.children")
                    it.setOnClickListener { view ->
                        if (view is Button) {
                            Timber.v("view is Button")
                            onKeyBoardClickListener?.addChar(view.text.toString(), view)
                        }
                    }
                }
            }
        }
        layoutSmall = findViewById(R.id.layout_small)
        layoutSmall.children.forEach { layout ->
            if (layout is LinearLayout) {
                layout.children.forEach {
                    it.setOnClickListener{ view ->
                        if (view is Button) {
                            onKeyBoardClickListener?.addChar(view.text.toString(), view)
                        }
                    }
                }
            }
        }
        layoutSymbol = findViewById(R.id.layout_symbol)
        layoutSymbol.children.forEach { layout ->
            if (layout is LinearLayout) {
                layout.children.forEach {
                    it.setOnClickListener{ view ->
                        if (view is Button) {
                            onKeyBoardClickListener?.addChar(view.text.toString(), view)
                        }
                    }
                }
            }
        }
        curLayout = layoutCapital
        findViewById<View>(R.id.button_delete).setOnClickListener {
            onKeyBoardClickListener?.deleteChar()
        }
        findViewById<View>(R.id.button_space).setOnClickListener { view ->
            onKeyBoardClickListener?.addChar(" ", view)
        }
        val buttonLink: View = findViewById(R.id.button_link)
        buttonLink.setOnClickListener{
            onKeyBoardClickListener?.confirm()
        }
        buttonLink.nextFocusRightId = R.id.button_capital_1
        findViewById<View>(R.id.button_capital_type).setOnClickListener {
            if (curLayout == layoutCapital) {
                return@setOnClickListener
            }
            curLayout?.visibility = GONE
            layoutCapital.visibility = VISIBLE
            curLayout = layoutCapital
            buttonLink.nextFocusRightId = R.id.button_capital_1
        }
        findViewById<View>(R.id.button_small_type).setOnClickListener {
            if (curLayout == layoutSmall) {
                return@setOnClickListener
            }
            curLayout?.visibility = GONE
            layoutSmall.visibility = VISIBLE
            curLayout = layoutSmall
            buttonLink.nextFocusRightId = R.id.button_small_1
        }
        findViewById<View>(R.id.button_symbol_type).setOnClickListener {
            if (curLayout == layoutSymbol) {
                return@setOnClickListener
            }
            curLayout?.visibility = GONE
            layoutSymbol.visibility = VISIBLE
            curLayout = layoutSymbol
            buttonLink.nextFocusRightId = R.id.button_symbol_1
        }

        findViewById<View>(R.id.button_capital_1).nextFocusLeftId = R.id.button_link
        findViewById<View>(R.id.button_small_1).nextFocusLeftId = R.id.button_link
        findViewById<View>(R.id.button_symbol_1).nextFocusLeftId = R.id.button_link
    }

    /**
     * This style-aware constructor has the same body as the other two.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(getContext()).inflate(R.layout.huaxv_layout_device_key_board, this)
        layoutCapital = findViewById(R.id.layout_capital)
        layoutCapital.children.forEach { layout ->
            Timber.v("layoutCapital.children")
            if (layout is LinearLayout) {
                layout.children.forEach {
                    Timber.v("layout.children")
                    it.setOnClickListener { view ->
                        if (view is Button) {
                            Timber.v("view is Button")
                            onKeyBoardClickListener?.addChar(view.text.toString(), view)
                        }
                    }
                }
            }
        }
        layoutSmall = findViewById(R.id.layout_small)
        layoutSmall.children.forEach { layout ->
            if (layout is LinearLayout) {
                layout.children.forEach {
                    it.setOnClickListener{ view ->
                        if (view is Button) {
                            onKeyBoardClickListener?.addChar(view.text.toString(), view)
                        }
                    }
                }
            }
        }
        layoutSymbol = findViewById(R.id.layout_symbol)
        layoutSymbol.children.forEach { layout ->
            if (layout is LinearLayout) {
                layout.children.forEach {
                    it.setOnClickListener{ view ->
                        if (view is Button) {
                            onKeyBoardClickListener?.addChar(view.text.toString(), view)
                        }
                    }
                }
            }
        }
        curLayout = layoutCapital
        findViewById<View>(R.id.button_delete).setOnClickListener {
            onKeyBoardClickListener?.deleteChar()
        }
        findViewById<View>(R.id.button_space).setOnClickListener { view ->
            onKeyBoardClickListener?.addChar(" ", view)
        }
        val buttonLink: View = findViewById(R.id.button_link)
        buttonLink.setOnClickListener{
            onKeyBoardClickListener?.confirm()
        }
        buttonLink.nextFocusRightId = R.id.button_capital_1
        findViewById<View>(R.id.button_capital_type).setOnClickListener {
            if (curLayout == layoutCapital) {
                return@setOnClickListener
            }
            curLayout?.visibility = GONE
            layoutCapital.visibility = VISIBLE
            curLayout = layoutCapital
            buttonLink.nextFocusRightId = R.id.button_capital_1
        }
        findViewById<View>(R.id.button_small_type).setOnClickListener {
            if (curLayout == layoutSmall) {
                return@setOnClickListener
            }
            curLayout?.visibility = GONE
            layoutSmall.visibility = VISIBLE
            curLayout = layoutSmall
            buttonLink.nextFocusRightId = R.id.button_small_1
        }
        findViewById<View>(R.id.button_symbol_type).setOnClickListener {
            if (curLayout == layoutSymbol) {
                return@setOnClickListener
            }
            curLayout?.visibility = GONE
            layoutSymbol.visibility = VISIBLE
            curLayout = layoutSymbol
            buttonLink.nextFocusRightId = R.id.button_symbol_1
        }

        findViewById<View>(R.id.button_capital_1).nextFocusLeftId = R.id.button_link
        findViewById<View>(R.id.button_small_1).nextFocusLeftId = R.id.button_link
        findViewById<View>(R.id.button_symbol_1).nextFocusLeftId = R.id.button_link
    }

    /**
     * Each page field is set in every constructor right after inflation, before any click handler
     * can read it.
     */
    lateinit var layoutCapital: LinearLayout

    lateinit var layoutSmall: LinearLayout

    lateinit var layoutSymbol: LinearLayout

    /**
     * The = null initializer runs before each constructor body, so the body's assignment of the
     * capitals page is the value that stands.
     */
    private var curLayout: View? = null

    /**
     * This receives all key events; it may stay null, in which case every key click is ignored.
     */
    var onKeyBoardClickListener: OnKeyBoardClickListener? = null

    // Focus leaves the keyboard towards [id] from the last key of each layout
    fun setNextId(id: Int) {
        findViewById<View>(R.id.button_capital_z).nextFocusRightId = id
        findViewById<View>(R.id.button_small_z).nextFocusRightId = id
        findViewById<View>(R.id.button_symbol_tail).nextFocusRightId = id
        // Left focus from the capitals type button, the view returned by getFirstView, also goes
        // to id, so focus can leave the keyboard toward id from both ends.
        findViewById<View>(R.id.button_capital_type).nextFocusLeftId = id
    }

    /**
     * The entry point for focus is always the capitals type button, whatever page is shown.
     */
    fun getFirstView() : View{
        return findViewById(R.id.button_capital_type)
    }

    /**
     * Returns the last key of the page held in curLayout; for example, after switching to small
     * letters it returns button_small_z.
     */
    fun getLastView() : View{
        return if (curLayout == layoutCapital) {
            findViewById(R.id.button_capital_z)
        } else if (curLayout == layoutSmall) {
            findViewById(R.id.button_small_z)
        } else if (curLayout == layoutSymbol) {
            findViewById(R.id.button_symbol_tail)
        } else {
            // Falls back to the last capital key when curLayout matches none of the three pages.
            findViewById(R.id.button_capital_z)
        }
    }
}
