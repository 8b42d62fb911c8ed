/*
 * Draws three kinds of widget card (task, calendar entry and project progress) as ARGB_8888
 * bitmaps of a caller-given pixel width. Every size is written in dp and multiplied by the screen
 * density read from the Context. Each function works in the same order: it measures text to fix
 * the height, allocates the bitmap, fills a rounded background, strokes a border, paints a
 * left-hand block, then draws text. Task and calendar cards grow with their wrapped title above a
 * minimum height, while project cards have a fixed height; the functions share only the colour
 * constants and the private helpers.
 */
package com.garravan.app.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import com.alvevex.auto.Lcars
import kotlin.jvm.JvmStatic

/**
 * Kartice za widget, crtane kao bitmape; dimenzije se skaliraju po gustoći zaslona.
 */
object WidgetCards {

    /**
     * Colour strings parsed by Color.parseColor or passed to Lcars helpers; WORK colours the
     * sphere label on every task card, whatever the sphere.
     */
    private const val PAPER = "#FCFAF5"
    private const val INK   = "#14120E"
    private const val MUT   = "#8A8478"
    private const val WORK  = "#2563EB"

    /**
     * Task card whose height is the title height + padT + 6dp gap + 15dp meta row + padBottom, but
     * never under 64dp; at density 2, a 100px title gives 100+22+12+30+22 = 186px.
     */
    @JvmStatic
    fun taskCard(ctx: Context, wPx: Int, title: String, priority: Int,
                 sphere: String?, due: String?, overdue: Boolean): Bitmap {
        val density = ctx.resources.displayMetrics.density
        val sw = 46f.dp(density)
        val padX = 12f.dp(density)
        val padT = 11f.dp(density)
        val padBottom = 11f.dp(density)

        val textStartX = padX + sw
        // Text width left after the left block and a 12dp right margin, floored at 40dp; at
        // density 2 with wPx 600 that is 600 − 116 − 24 = 460px.
        val titleMaxWidth = (wPx - textStartX - 12f.dp(density)).toInt().coerceAtLeast(40f.dp(density).toInt())

        val titleTp = TextPaint(Lcars.text(INK, 18f.dp(density), Lcars.FONT)).apply {
            letterSpacing = 0f
        }
        // The title wraps to at most three lines and ends in an ellipsis, so the card height stays
        // bounded by the line count.
        val titleLayout = StaticLayout.Builder.obtain(title, 0, title.length, titleTp, titleMaxWidth)
            .setMaxLines(3).setEllipsize(TextUtils.TruncateAt.END).setLineSpacing(1f.dp(density), 1.0f).build()

        val dueH = 15f.dp(density)
        val contentH = titleLayout.height + padT + 6f.dp(density) + dueH + padBottom
        val heightInt = contentH.toInt().coerceAtLeast(64f.dp(density).toInt())
        val widthF = wPx.toFloat()

        val bmp = Bitmap.createBitmap(wPx, heightInt, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        // Bijela kartica s rubom
        c.drawRoundRect(RectF(0f, 0f, widthF, heightInt.toFloat()),
            16f.dp(density), 16f.dp(density), Lcars.paint(PAPER))

        // The border rectangle is inset by half the 1dp stroke so the whole stroke lands inside
        // the bitmap.
        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#E6E0D2")
            style = Paint.Style.STROKE; strokeWidth = 1f.dp(density)
        }
        c.drawRoundRect(RectF(0.5f.dp(density), 0.5f.dp(density),
            widthF - 0.5f.dp(density), heightInt.toFloat() - 0.5f.dp(density)),
            16f.dp(density), 16f.dp(density), border)

        // Grav-block — razina prioriteta, boja po overdue/sferi
        val accent = when {
            // Overdue wins over the sphere colour; a null or unrecognised sphere takes the last
            // branch.
            overdue -> "#EF4444"
            sphere == "work" -> "#38BDF8"
            sphere == "family" -> "#22C55E"
            else -> "#C065E0"
        }
        // Priority is clamped to 1..3, so 0 becomes 1 and 5 becomes 3.
        Lcars.gravBlock(c, 0f, 0f, sw, heightInt.toFloat(), priority.coerceIn(1, 3), accent)

        // Naslov
        c.save(); c.translate(textStartX, padT); titleLayout.draw(c); c.restore()

        // Meta red — sphere + due
        val metaY = padT + titleLayout.height + 6f.dp(density) + 11f.dp(density)
        // A null sphere is labelled PERSONAL; the baseline metaY sits 11dp below the 6dp gap under
        // the title.
        val sphLabel = (sphere ?: "personal").uppercase()
        val sphTp = Lcars.text(WORK, 13f.dp(density), Lcars.FONT)
        c.drawText(sphLabel, textStartX, metaY, sphTp)
        if (!due.isNullOrEmpty()) {
            // Due text starts 10dp after the measured width of the sphere label and is skipped
            // when null or empty.
            c.drawText(due, sphTp.measureText(sphLabel) + 10f.dp(density) + textStartX, metaY,
                Lcars.text(if (overdue) "#EF4444" else MUT, 13f.dp(density), Lcars.FONT_LIGHT))
        }
        return bmp
    }

    /**
     * Calendar card whose title is capped at two lines; its height is the title height + padT +
     * padBottom, at least 58dp, with the time centred in the coloured strip.
     */
    @JvmStatic
    fun calendarCard(ctx: Context, wPx: Int, time: String, title: String,
                     colorHex: String?, done: Boolean, now: Boolean, dayPrefix: String?): Bitmap {
        val density = ctx.resources.displayMetrics.density
        val sw = 54f.dp(density)
        val padX = 12f.dp(density)
        val padT = 10f.dp(density)
        val padBottom = 10f.dp(density)
        val textStartX = padX + sw
        val titleMaxWidth = (wPx - textStartX - 12f.dp(density)).toInt().coerceAtLeast(40f.dp(density).toInt())

        // Any exception from parsing colorHex falls back to the default strip colour, so a bad
        // value still yields a card.
        val stripColor = try { Color.parseColor(colorHex) } catch (_: Throwable) { Color.parseColor("#38BDF8") }

        val titleTp = TextPaint(Lcars.text(if (done) MUT else INK, 18f.dp(density), Lcars.FONT)).apply { letterSpacing = 0f }
        // Done entries get muted ink plus strike-through on the same paint used to lay out the
        // title.
        if (done) titleTp.flags = titleTp.flags or Paint.STRIKE_THRU_TEXT_FLAG
        val titleLayout = StaticLayout.Builder.obtain(title, 0, title.length, titleTp, titleMaxWidth)
            .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).build()

        val contentH = titleLayout.height + padT + padBottom
        val heightInt = contentH.toInt().coerceAtLeast(58f.dp(density).toInt())
        val widthF = wPx.toFloat()

        val bmp = Bitmap.createBitmap(wPx, heightInt, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val heightF = heightInt.toFloat()

        c.drawRoundRect(RectF(0f, 0f, widthF, heightF), 16f.dp(density), 16f.dp(density), Lcars.paint(PAPER))
        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The current entry is outlined in its strip colour at 2dp; the rectangle is inset 1dp
            // to keep the thicker stroke inside.
            color = if (now) stripColor else Color.parseColor("#E6E0D2")
            style = Paint.Style.STROKE; strokeWidth = if (now) 2f.dp(density) else 1f.dp(density)
        }
        c.drawRoundRect(RectF(1f.dp(density), 1f.dp(density), widthF - 1f.dp(density), heightF - 1f.dp(density)),
            16f.dp(density), 16f.dp(density), border)

        // Color strip
        c.drawRoundRect(RectF(0f, 0f, sw, heightF), 4f.dp(density), 4f.dp(density), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = stripColor; style = Paint.Style.FILL })
        // The strip is painted after the border and covers its left edge; black or white text is
        // chosen from the strip's brightness.
        val onStrip = if (isLight(stripColor)) "#000000" else "#FFFFFF"
        // With a prefix, its baseline sits 7dp above the middle and the time's baseline 11dp
        // below; without one, the time sits 5dp below the middle.
        if (!dayPrefix.isNullOrEmpty()) {
            val ltp = Lcars.text(onStrip, 10f.dp(density), Lcars.FONT).apply { textAlign = Paint.Align.CENTER }
            c.drawText(dayPrefix, sw / 2f, heightF / 2f - 7f.dp(density), ltp)
            val ttp = Lcars.text(onStrip, 15f.dp(density), Lcars.FONT).apply { textAlign = Paint.Align.CENTER }
            c.drawText(time, sw / 2f, heightF / 2f + 11f.dp(density), ttp)
        } else {
            val ttp = Lcars.text(onStrip, 15f.dp(density), Lcars.FONT).apply { textAlign = Paint.Align.CENTER }
            c.drawText(time, sw / 2f, heightF / 2f + 5f.dp(density), ttp)
        }
        c.save(); c.translate(textStartX, padT); titleLayout.draw(c); c.restore()
        return bmp
    }

    /**
     * Project card with a fixed 72dp height; the name, bar and open-count baselines are absolute
     * dp offsets, and the count reads "otvoren" only when it is exactly 1.
     */
    @JvmStatic
    fun projectCard(ctx: Context, wPx: Int, name: String, pct: Int, open: Int): Bitmap {
        val density = ctx.resources.displayMetrics.density
        val sw = 52f.dp(density)
        val padX = 12f.dp(density)
        val textStartX = padX + sw
        // Kept as a Float because it is both the name's ellipsize width and the progress bar
        // length.
        val titleMaxWidth = (wPx - textStartX - 12f.dp(density)).coerceAtLeast(40f.dp(density))
        val heightInt = 72f.dp(density).toInt()
        val widthF = wPx.toFloat()

        val bmp = Bitmap.createBitmap(wPx, heightInt, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val heightF = heightInt.toFloat()
        val radius = 16f.dp(density)

        c.drawRoundRect(RectF(0f, 0f, widthF, heightF), radius, radius, Lcars.paint(PAPER))
        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#E6E0D2")
            style = Paint.Style.STROKE; strokeWidth = 1f.dp(density)
        }
        c.drawRoundRect(RectF(0.5f.dp(density), 0.5f.dp(density),
            widthF - 0.5f.dp(density), heightF - 0.5f.dp(density)), radius, radius, border)

        // % badge — purple
        c.drawRoundRect(RectF(0f, 0f, sw, heightF),
            4f.dp(density), 4f.dp(density), Lcars.paint("#A78BFA"))
        c.drawText("$pct%", sw / 2f, heightF / 2f + 6f.dp(density),
            Lcars.text("#000000", 16f.dp(density), Lcars.FONT).apply { textAlign = Paint.Align.CENTER })

        // Ime projekta
        val tp = Lcars.text(INK, 18f.dp(density), Lcars.FONT).apply { letterSpacing = 0f }
        // Ellipsizing keeps the name on one line, since drawText does not wrap.
        val ellipsized = TextUtils.ellipsize(name, TextPaint(tp), titleMaxWidth, TextUtils.TruncateAt.END)
        c.drawText(ellipsized.toString(), textStartX, 28f.dp(density), tp)

        // Progress bar — light track + accent fill
        val barY = 43f.dp(density); val barH = 9f.dp(density)
        c.drawRoundRect(RectF(textStartX, barY, textStartX + titleMaxWidth, barY + barH),
            barH / 2, barH / 2, Lcars.paint("#E6E0D2"))
        // Fill length is proportional to pct clamped to 0..100; a 460px bar at 25% fills 115px,
        // while 0% leaves fillEnd at the start and the check below skips the fill.
        val fillEnd = titleMaxWidth * (pct.coerceIn(0, 100) / 100f) + textStartX
        if (fillEnd > textStartX) {
            c.drawRoundRect(RectF(textStartX, barY, fillEnd, barY + barH),
                barH / 2, barH / 2, Lcars.paint("#C065E0"))
        }

        // open count
        c.drawText("$open ${if (open == 1) "otvoren" else "otvorenih"}", textStartX, 65f.dp(density),
            Lcars.text(MUT, 12f.dp(density), Lcars.FONT_LIGHT))
        return bmp
    }

    /**
     * Scales a dp value by density without rounding; callers truncate with toInt where whole
     * pixels are needed.
     */
    private fun Float.dp(density: Float) = this * density
    private fun isLight(c: Int): Boolean {
        val r = Color.red(c); val g = Color.green(c); val b = Color.blue(c)
        // Weighted brightness on a 0..255 scale against a threshold of 150; the fallback #38BDF8
        // gives 16.7 + 110.9 + 28.3 ≈ 156, so it counts as light and gets black text.
        return (r * 0.299 + g * 0.587 + b * 0.114) > 150.0
    }
}
