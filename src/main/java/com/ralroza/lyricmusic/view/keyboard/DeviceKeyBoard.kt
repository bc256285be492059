/*
 * An on-screen keyboard view with three key pages, capital, small and symbol, inflated from one
 * layout, of which the code treats one at a time as visible. Each key button passes its label text
 * to the listener's addChar, the space button passes a single space, and delete calls deleteChar.
 * curLayout records the visible page: the type buttons hide it, show the chosen page, and point
 * delete's right-hand focus at that page's first key. setNextId and getLastView let a host link
 * directional focus between the last key of each page and views outside the keyboard. The three
 * constructors repeat the same setup, so a change to the wiring must be made in all three.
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

class DeviceKeyBoard : LinearLayout {

    val TAG = "DeviceKeyBoard"

    /**
     * Every click handler reads this through a safe call, so presses made before a listener is
     * assigned are dropped without error.
     */
    var onKeyBoardClickListener: OnKeyBoardClickListener? = null

    constructor(context: Context) : super(context) {
        // Passing this as the root attaches the inflated views as children of the keyboard. That
        // must happen before the findViewById lookups below, or they find nothing.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_device_key_board, this)
        layoutCapital = findViewById(R.id.layout_capital)
        // Only direct children of the page that are LinearLayouts, the key rows, are scanned, and
        // only their direct children get a listener. A key nested any deeper gets no handler.
        for (layout in layoutCapital.children) {
            Timber.v("layoutCapital.children")
            if (layout is LinearLayout) {
                for (view in layout.children) {
                    Timber.v("layout.children")
                    // The Button's label becomes the character, so a key labelled "Q" sends "Q". A
                    // non-Button child still gets this listener, but the type check makes it do
                    // nothing.
                    view.setOnClickListener { v ->
                        if (v is Button) {
                            Timber.v("view is Button")
                            onKeyBoardClickListener?.addChar(v.text.toString(), v)
                        }
                    }
                }
            }
        }
        layoutSmall = findViewById(R.id.layout_small)
        for (layout in layoutSmall.children) {
            if (layout is LinearLayout) {
                for (view in layout.children) {
                    view.setOnClickListener { v ->
                        if (v is Button) {
                            onKeyBoardClickListener?.addChar(v.text.toString(), v)
                        }
                    }
                }
            }
        }
        layoutSymbol = findViewById(R.id.layout_symbol)
        for (layout in layoutSymbol.children) {
            if (layout is LinearLayout) {
                for (view in layout.children) {
                    view.setOnClickListener { v ->
                        if (v is Button) {
                            onKeyBoardClickListener?.addChar(v.text.toString(), v)
                        }
                    }
                }
            }
        }
        // The capital page is recorded as the starting page. That makes the capital type button's
        // guard return at once until another page has been chosen.
        curLayout = layoutCapital
        findViewById<View>(R.id.button_delete).let { deleteBtn ->
            deleteBtn.setOnClickListener {
                onKeyBoardClickListener?.deleteChar()
            }
            // Right from delete goes to the first key of the visible page. Each page switch below
            // resets this, because a GONE key cannot take focus.
            deleteBtn.nextFocusRightId = R.id.button_capital_1
            findViewById<View>(R.id.button_capital_type).setOnClickListener {
                // 不能重复点击
                if (curLayout == layoutCapital) {
                    return@setOnClickListener
                }
                // The old page is hidden before the new one is shown, so only one page is visible
                // after the switch.
                curLayout?.visibility = View.GONE
                layoutCapital.visibility = View.VISIBLE
                curLayout = layoutCapital
                deleteBtn.nextFocusRightId = R.id.button_capital_1
            }
            findViewById<View>(R.id.button_small_type).setOnClickListener {
                // 不能重复点击
                if (curLayout == layoutSmall) {
                    return@setOnClickListener
                }
                curLayout?.visibility = View.GONE
                layoutSmall.visibility = View.VISIBLE
                curLayout = layoutSmall
                deleteBtn.nextFocusRightId = R.id.button_small_1
            }
            findViewById<View>(R.id.button_symbol_type).setOnClickListener {
                // 不能重复点击
                if (curLayout == layoutSymbol) {
                    return@setOnClickListener
                }
                curLayout?.visibility = View.GONE
                layoutSymbol.visibility = View.VISIBLE
                curLayout = layoutSymbol
                deleteBtn.nextFocusRightId = R.id.button_symbol_1
            }
        }
        // Space sends the literal " " through the same addChar path as the letter keys, passing
        // the space button as the view.
        findViewById<View>(R.id.button_space).setOnClickListener { v ->
            onKeyBoardClickListener?.addChar(" ", v)
        }
        // Left from the first key of every page returns to delete. These ids never change, so they
        // are set once here, unlike the right-hand link on delete.
        findViewById<View>(R.id.button_capital_1).nextFocusLeftId = R.id.button_delete
        findViewById<View>(R.id.button_small_1).nextFocusLeftId = R.id.button_delete
        findViewById<View>(R.id.button_symbol_1).nextFocusLeftId = R.id.button_delete
    }

    /**
     * This is the same setup as the one-argument constructor. It is the constructor the layout
     * inflater uses when the keyboard is declared in XML, so the listener and focus wiring here
     * must stay in step with the other two.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_device_key_board, this)
        layoutCapital = findViewById(R.id.layout_capital)
        for (layout in layoutCapital.children) {
            Timber.v("layoutCapital.children")
            if (layout is LinearLayout) {
                for (view in layout.children) {
                    Timber.v("layout.children")
                    view.setOnClickListener { v ->
                        if (v is Button) {
                            Timber.v("view is Button")
                            onKeyBoardClickListener?.addChar(v.text.toString(), v)
                        }
                    }
                }
            }
        }
        layoutSmall = findViewById(R.id.layout_small)
        for (layout in layoutSmall.children) {
            if (layout is LinearLayout) {
                for (view in layout.children) {
                    view.setOnClickListener { v ->
                        if (v is Button) {
                            onKeyBoardClickListener?.addChar(v.text.toString(), v)
                        }
                    }
                }
            }
        }
        layoutSymbol = findViewById(R.id.layout_symbol)
        for (layout in layoutSymbol.children) {
            if (layout is LinearLayout) {
                for (view in layout.children) {
                    view.setOnClickListener { v ->
                        if (v is Button) {
                            onKeyBoardClickListener?.addChar(v.text.toString(), v)
                        }
                    }
                }
            }
        }
        curLayout = layoutCapital
        findViewById<View>(R.id.button_delete).let { deleteBtn ->
            deleteBtn.setOnClickListener {
                onKeyBoardClickListener?.deleteChar()
            }
            deleteBtn.nextFocusRightId = R.id.button_capital_1
            findViewById<View>(R.id.button_capital_type).setOnClickListener {
                // 不能重复点击
                if (curLayout == layoutCapital) {
                    return@setOnClickListener
                }
                curLayout?.visibility = View.GONE
                layoutCapital.visibility = View.VISIBLE
                curLayout = layoutCapital
                deleteBtn.nextFocusRightId = R.id.button_capital_1
            }
            findViewById<View>(R.id.button_small_type).setOnClickListener {
                // 不能重复点击
                if (curLayout == layoutSmall) {
                    return@setOnClickListener
                }
                curLayout?.visibility = View.GONE
                layoutSmall.visibility = View.VISIBLE
                curLayout = layoutSmall
                deleteBtn.nextFocusRightId = R.id.button_small_1
            }
            findViewById<View>(R.id.button_symbol_type).setOnClickListener {
                // 不能重复点击
                if (curLayout == layoutSymbol) {
                    return@setOnClickListener
                }
                curLayout?.visibility = View.GONE
                layoutSymbol.visibility = View.VISIBLE
                curLayout = layoutSymbol
                deleteBtn.nextFocusRightId = R.id.button_symbol_1
            }
        }
        findViewById<View>(R.id.button_space).setOnClickListener { v ->
            onKeyBoardClickListener?.addChar(" ", v)
        }
        findViewById<View>(R.id.button_capital_1).nextFocusLeftId = R.id.button_delete
        findViewById<View>(R.id.button_small_1).nextFocusLeftId = R.id.button_delete
        findViewById<View>(R.id.button_symbol_1).nextFocusLeftId = R.id.button_delete
    }

    /**
     * This is the same setup again for callers that supply a default style attribute. An edit to
     * any handler or focus link above must be copied here too.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_device_key_board, this)
        layoutCapital = findViewById(R.id.layout_capital)
        for (layout in layoutCapital.children) {
            Timber.v("layoutCapital.children")
            if (layout is LinearLayout) {
                for (view in layout.children) {
                    Timber.v("layout.children")
                    view.setOnClickListener { v ->
                        if (v is Button) {
                            Timber.v("view is Button")
                            onKeyBoardClickListener?.addChar(v.text.toString(), v)
                        }
                    }
                }
            }
        }
        layoutSmall = findViewById(R.id.layout_small)
        for (layout in layoutSmall.children) {
            if (layout is LinearLayout) {
                for (view in layout.children) {
                    view.setOnClickListener { v ->
                        if (v is Button) {
                            onKeyBoardClickListener?.addChar(v.text.toString(), v)
                        }
                    }
                }
            }
        }
        layoutSymbol = findViewById(R.id.layout_symbol)
        for (layout in layoutSymbol.children) {
            if (layout is LinearLayout) {
                for (view in layout.children) {
                    view.setOnClickListener { v ->
                        if (v is Button) {
                            onKeyBoardClickListener?.addChar(v.text.toString(), v)
                        }
                    }
                }
            }
        }
        curLayout = layoutCapital
        findViewById<View>(R.id.button_delete).let { deleteBtn ->
            deleteBtn.setOnClickListener {
                onKeyBoardClickListener?.deleteChar()
            }
            deleteBtn.nextFocusRightId = R.id.button_capital_1
            findViewById<View>(R.id.button_capital_type).setOnClickListener {
                if (curLayout == layoutCapital) {
                    return@setOnClickListener
                }
                curLayout?.visibility = View.GONE
                layoutCapital.visibility = View.VISIBLE
                curLayout = layoutCapital
                deleteBtn.nextFocusRightId = R.id.button_capital_1
            }
            findViewById<View>(R.id.button_small_type).setOnClickListener {
                if (curLayout == layoutSmall) {
                    return@setOnClickListener
                }
                curLayout?.visibility = View.GONE
                layoutSmall.visibility = View.VISIBLE
                curLayout = layoutSmall
                deleteBtn.nextFocusRightId = R.id.button_small_1
            }
            findViewById<View>(R.id.button_symbol_type).setOnClickListener {
                if (curLayout == layoutSymbol) {
                    return@setOnClickListener
                }
                curLayout?.visibility = View.GONE
                layoutSymbol.visibility = View.VISIBLE
                curLayout = layoutSymbol
                deleteBtn.nextFocusRightId = R.id.button_symbol_1
            }
        }
        findViewById<View>(R.id.button_space).setOnClickListener { v ->
            onKeyBoardClickListener?.addChar(" ", v)
        }
        findViewById<View>(R.id.button_capital_1).nextFocusLeftId = R.id.button_delete
        findViewById<View>(R.id.button_small_1).nextFocusLeftId = R.id.button_delete
        findViewById<View>(R.id.button_symbol_1).nextFocusLeftId = R.id.button_delete
    }

    /**
     * The right-hand focus of the last key on all three pages is set, not just the visible page,
     * so the link still holds after the user switches pages. For example, setNextId(R.id.x) makes
     * right from button_small_z move to x even while the capital page is showing.
     */
    fun setNextId(id: Int) {
        findViewById<View>(R.id.button_capital_z).nextFocusRightId = id
        findViewById<View>(R.id.button_small_z).nextFocusRightId = id
        findViewById<View>(R.id.button_symbol_tail).nextFocusRightId = id
    }

    /**
     * The result is chosen by comparing curLayout by reference with each page. After the symbol
     * type button is pressed, curLayout is layoutSymbol, so button_symbol_tail is returned. If
     * curLayout matches no page, the capital page's last key is the fallback.
     */
    fun getLastView(): View {
        return if (curLayout == layoutCapital) {
            findViewById(R.id.button_capital_z)
        } else if (curLayout == layoutSmall) {
            findViewById(R.id.button_small_z)
        } else if (curLayout == layoutSymbol) {
            findViewById(R.id.button_symbol_tail)
        } else {
            findViewById(R.id.button_capital_z)
        }
    }

    /**
     * This field holds the page shown now and is read by the type-button guards and getLastView.
     * Because the class has no primary constructor, this null initializer runs before any
     * constructor body, so it does not overwrite the value assigned there.
     */
    private var curLayout: View? = null
    /**
     * These three fields are assigned in every constructor straight after inflation. Reading one
     * before that assignment throws UninitializedPropertyAccessException.
     */
    lateinit var layoutCapital: LinearLayout
    lateinit var layoutSmall: LinearLayout
    lateinit var layoutSymbol: LinearLayout
}
