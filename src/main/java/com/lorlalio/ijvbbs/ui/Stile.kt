/*
 * The app's look in one place: the palette of the dark page, dp conversion, the rounded glass and
 * primary backgrounds, round and labelled icon buttons, the press animation and the entrance
 * cascade that MainActivity uses while it builds its screen in code.
 */
package com.lorlalio.ijvbbs.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

object Stile {

    /* Il fondo: notte profonda, un poco più chiara in alto. */
    val FONDO = Color.rgb(0x0B, 0x10, 0x1C)
    val FONDO_ALTO = Color.rgb(0x15, 0x1E, 0x33)
    val SUPERFICIE_2 = Color.argb(0x33, 0xFF, 0xFF, 0xFF)
    val BORDO = Color.argb(0x40, 0xFF, 0xFF, 0xFF)

    /* Il testo, dal più forte al più tenue. */
    val TESTO = Color.rgb(0xF2, 0xF4, 0xF8)
    val TESTO_2 = Color.rgb(0xB4, 0xBC, 0xCC)
    val TESTO_3 = Color.rgb(0x7A, 0x84, 0x99)

    /* Gli accenti. */
    val ARANCIO = Color.rgb(0xFF, 0x8A, 0x1F)
    val SU_ARANCIO = Color.rgb(0x1A, 0x10, 0x05)
    val VERDE = Color.rgb(0x34, 0xC7, 0x59)
    val ORO = Color.rgb(0xF5, 0xC2, 0x42)
    val ROSSO = Color.rgb(0xFF, 0x45, 0x3A)
    val CELESTE = Color.rgb(0x4F, 0xC3, 0xF7)
    val VIOLA = Color.rgb(0xB3, 0x88, 0xFF)

    fun dp(ctx: Context, v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ctx.resources.displayMetrics).toInt()

    fun dp(ctx: Context, v: Int): Int = dp(ctx, v.toFloat())

    /** Il colore [c] con opacità [a], da 0 a 1. */
    fun alfa(c: Int, a: Float): Int =
        Color.argb((a * 255).toInt().coerceIn(0, 255), Color.red(c), Color.green(c), Color.blue(c))

    /** Vetro: superficie chiara e trasparente, col bordo della [tinta] se c'è. */
    fun vetro(ctx: Context, tinta: Int?, raggio: Float): Drawable = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(alfa(tinta ?: Color.WHITE, 0.14f), alfa(Color.WHITE, 0.05f))
    ).apply {
        cornerRadius = dp(ctx, raggio).toFloat()
        setStroke(maxOf(1, dp(ctx, 1f)), if (tinta != null) alfa(tinta, 0.45f) else BORDO)
    }

    /** Il pulsante principale: arancio pieno. */
    fun primario(ctx: Context): Drawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(ARANCIO, alfa(ARANCIO, 0.85f))
    ).apply { cornerRadius = dp(ctx, 16f).toFloat() }

    /** Un pulsante di vetro tinto di [colore]. */
    fun pulsanteVetro(ctx: Context, colore: Int): GradientDrawable = GradientDrawable().apply {
        cornerRadius = dp(ctx, 16f).toFloat()
        setColor(alfa(colore, 0.16f))
        setStroke(maxOf(1, dp(ctx, 1f)), alfa(colore, 0.6f))
    }

    /** Un'icona di [lato] dp tinta di [colore]. */
    fun icona(ctx: Context, icona: Int, colore: Int, lato: Float): ImageView = ImageView(ctx).apply {
        setImageResource(icona)
        imageTintList = ColorStateList.valueOf(colore)
        scaleType = ImageView.ScaleType.FIT_CENTER
        layoutParams = LinearLayout.LayoutParams(dp(ctx, lato), dp(ctx, lato))
    }

    /** L'icona di una funzione: dentro un riquadro arrotondato del suo colore. */
    fun iconaFunzione(ctx: Context, icona: Int, colore: Int, lato: Float): FrameLayout = FrameLayout(ctx).apply {
        background = GradientDrawable().apply {
            cornerRadius = dp(ctx, lato * 0.32f).toFloat()
            setColor(alfa(colore, 0.22f))
        }
        addView(icona(ctx, icona, TESTO, lato * 0.55f),
            FrameLayout.LayoutParams(dp(ctx, lato * 0.55f), dp(ctx, lato * 0.55f), Gravity.CENTER))
        layoutParams = LinearLayout.LayoutParams(dp(ctx, lato), dp(ctx, lato))
    }

    /** Un pulsante tondo di [lato] dp con la sola icona. */
    fun tondo(ctx: Context, icona: Int, colore: Int, lato: Float): FrameLayout = FrameLayout(ctx).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(alfa(colore, 0.16f))
            setStroke(maxOf(1, dp(ctx, 1f)), alfa(colore, 0.5f))
        }
        addView(icona(ctx, icona, colore, lato * 0.5f),
            FrameLayout.LayoutParams(dp(ctx, lato * 0.5f), dp(ctx, lato * 0.5f), Gravity.CENTER))
        layoutParams = LinearLayout.LayoutParams(dp(ctx, lato), dp(ctx, lato))
        isClickable = true
        animaPressione(this, 0.92f)
    }

    /**
     * Un pulsante con l'icona (se c'è) come primo figlio e la scritta dopo; [pieno] lo colora
     * tutto, altrimenti è di vetro.
     */
    fun pulsanteIcona(ctx: Context, testo: String, icona: Int?, pieno: Boolean, colore: Int,
                      dimensione: Float): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val lato = dp(ctx, 12f)
        setPadding(lato, 0, lato, 0)
        background = if (pieno) GradientDrawable().apply {
            cornerRadius = dp(ctx, 12f).toFloat(); setColor(colore)
        } else pulsanteVetro(ctx, colore).apply { cornerRadius = dp(ctx, 12f).toFloat() }
        val inChiaro = if (pieno) SU_ARANCIO else colore
        if (icona != null) addView(icona(ctx, icona, inChiaro, dimensione + 3f),
            LinearLayout.LayoutParams(dp(ctx, dimensione + 3f), dp(ctx, dimensione + 3f))
                .apply { marginEnd = dp(ctx, 6f) })
        addView(TextView(ctx).apply {
            text = testo; textSize = dimensione; setTextColor(inChiaro); maxLines = 1
        })
        isClickable = true
        animaPressione(this, 0.95f)
    }

    /** La scritta di un pulsante fatto da [pulsanteIcona]. */
    fun scrittaDi(v: ViewGroup): TextView? =
        (0 until v.childCount).map { v.getChildAt(it) }.filterIsInstance<TextView>().firstOrNull()

    /** Mentre il dito preme, la vista si stringe a [scala]; il clic passa comunque. */
    @SuppressLint("ClickableViewAccessibility")
    fun animaPressione(v: View, scala: Float) {
        v.setOnTouchListener { vista, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> vista.animate().scaleX(scala).scaleY(scala).setDuration(90).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    vista.animate().scaleX(1f).scaleY(1f).setDuration(140).start()
            }
            false
        }
    }

    /** Le viste entrano una dopo l'altra, a [passo] ms di distanza, salendo un poco. */
    fun cascata(viste: List<View>, passo: Long) {
        viste.forEachIndexed { i, v ->
            v.alpha = 0f
            v.translationY = dp(v.context, 14f).toFloat()
            v.animate().alpha(1f).translationY(0f).setStartDelay(i * passo).setDuration(320).start()
        }
    }
}
