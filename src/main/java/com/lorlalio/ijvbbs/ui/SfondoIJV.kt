/*
 * The backdrop behind the page: the night gradient from FONDO_ALTO down to FONDO, with a soft
 * orange glow in the top corner.
 */
package com.lorlalio.ijvbbs.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

class SfondoIJV(ctx: Context) : View(ctx) {

    private val fondo = Paint()
    private val alone = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onSizeChanged(w: Int, h: Int, vecchiaW: Int, vecchiaH: Int) {
        super.onSizeChanged(w, h, vecchiaW, vecchiaH)
        fondo.shader = LinearGradient(0f, 0f, 0f, h.toFloat(), Stile.FONDO_ALTO, Stile.FONDO, Shader.TileMode.CLAMP)
        alone.shader = RadialGradient(w.toFloat(), 0f, maxOf(1f, w * 0.8f),
            Stile.alfa(Stile.ARANCIO, 0.18f), Stile.alfa(Stile.ARANCIO, 0f), Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fondo)
        canvas.drawCircle(width.toFloat(), 0f, width * 0.8f, alone)
    }
}
