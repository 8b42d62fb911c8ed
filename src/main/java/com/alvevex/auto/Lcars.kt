/*
 * Draws LCARS-style shapes and text on an Android Canvas from a fixed hex palette and two
 * condensed typefaces. paint and text build a fresh anti-aliased Paint from a hex string on every
 * call, and Color.parseColor throws on a malformed string. The shape functions fill closed Paths
 * or rounded rects with the Paint they are given. blockHeader combines a rounded label block, an
 * optional rule, right-aligned code text and a capBar, then returns the y where content below it
 * should start.
 */
package com.alvevex.auto

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.min

/**
 * LCARS 风格的绘制原语（Canvas 版）。
 *
 * 一套固定的色值、字体和几何图形（胶囊 / 端盖条 / 直角 elbow / 模块卡片头），
 * 全部用 android Canvas 实现。
 */
object Lcars {

    /** 固定色值。 */
    const val ORANGE = "#F59E0B"
    const val BLUE   = "#38BDF8"
    const val MAGENTA= "#C065E0"
    const val PEACH  = "#FFCC99"
    const val LILAC  = "#A78BFA"
    const val GREEN  = "#22C55E"
    const val RED    = "#EF4444"
    const val INK    = "#F5F0E6"
    const val DIM    = "#6B6459"
    const val BLACK  = "#000000"

    /** 紧排无衬线体 sans-serif-condensed：粗体与常规体。 */
    val FONT = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    val FONT_LIGHT = Typeface.create("sans-serif-condensed", Typeface.NORMAL)

    fun paint(hex: String): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.parseColor(hex); style = Paint.Style.FILL
    }

    fun text(hex: String, size: Float, tf: Typeface = FONT): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.parseColor(hex); textSize = size; typeface = tf
        letterSpacing = 0.06f   // 轻微字间距
    }

    // ── 原语 1：整圆角胶囊 ────────────────────
    fun pill(c: Canvas, x: Float, y: Float, w: Float, h: Float, p: Paint) {
        // A corner radius of half the height makes each short end a full semicircle.
        val r = h / 2f
        c.drawRoundRect(RectF(x, y, x + w, y + h), r, r, p)
    }

    // ── 原语 2：端盖条（只有一端是半圆端盖，capRight 决定哪端）───────────
    fun capBar(c: Canvas, x: Float, y: Float, w: Float, h: Float, p: Paint, capRight: Boolean = true) {
        val r = h / 2f
        val path = Path()
        if (capRight) {
            path.moveTo(x, y); path.lineTo(x + w - r, y)
            // The arc starts at the top (-90°) and sweeps 180° clockwise through the right edge,
            // so the right end is rounded. For h = 22, r = 11 and the straight part ends at x + w
            // - 11.
            path.arcTo(RectF(x + w - h, y, x + w, y + h), -90f, 180f)
            path.lineTo(x, y + h)
        } else {
            path.moveTo(x + w, y); path.lineTo(x + r, y)
            // A negative sweep goes counter-clockwise from the top through the left edge, so the
            // rounded end is on the left.
            path.arcTo(RectF(x, y, x + h, y + h), -90f, -180f)
            path.lineTo(x + w, y + h)
        }
        path.close()
        c.drawPath(path, p)
    }

    // ── 原语 3：直角 elbow ─────────────────
    // 一支直脚 + 一道圆弧拐角 + 顶部横杠，横杠末端是半圆端盖。
    // armW/armH：顶臂宽/粗；legW：直脚宽，legH：直脚总长（含顶臂）。
    fun elbow(c: Canvas, x: Float, y: Float, legW: Float, legH: Float,
              armW: Float, armH: Float, p: Paint) {
        // The outer corner radius is the smallest of legW, legH and armW. For legW=40, legH=120,
        // armW=200 and armH=20 this gives r=40 and t=min(10, 16)=10.
        val r = min(min(legW, legH), armW)   // 外拐角半径
        val t = min(armH * 0.5f, r * 0.4f)   // 顶臂与直脚内侧相接处的小圆角
        val path = Path()
        path.moveTo(x, y + legH)                       // 直脚底外角
        path.lineTo(x, y + r)                          // 往上到拐角起点
        path.arcTo(RectF(x, y, x + 2 * r, y + 2 * r), 180f, 90f)   // 外拐角圆弧
        path.lineTo(x + armW - armH / 2f, y)           // 顶臂上缘
        path.arcTo(RectF(x + armW - armH, y, x + armW, y + armH), -90f, 180f) // 顶臂右端盖
        // 顶臂下缘：回到脚宽 + 内侧小圆角
        path.lineTo(x + legW + t, y + armH)
        // This quarter arc starts at the top of the inner fillet box (270°) and sweeps -90° to its
        // left side. It ends at (x+legW, y+armH+t), where the leg's inner edge continues down.
        path.arcTo(RectF(x + legW, y + armH, x + legW + 2 * t, y + armH + 2 * t), 270f, -90f)
        // 脚内侧往下到脚底
        path.lineTo(x + legW, y + legH)
        path.close()
        c.drawPath(path, p)
    }

    // ── Block header（模块卡片头）───────────────────────────
    // 色块只包标题，代码靠右，中间的横线只在有空间时画，右端是端盖条。
    fun blockHeader(
        c: Canvas, x: Float, y: Float, w: Float, label: String, code: String,
        color: String, labelPaint: Paint, codePaint: Paint, rulePaint: Paint,
    ): Float {
        val right = x + w
        val p = paint(color)
        val labelW = labelPaint.measureText(label) + 26f
        val h = 22f
        c.drawRoundRect(RectF(x, y, x + labelW, y + h), 4f, 4f, p)
        c.drawText(label, x + 13f, y + h - 6f, labelPaint)
        val codeW = codePaint.measureText(code)
        val ruleStart = x + labelW + 6f
        val codeX = right - codeW
        // Space is reserved for the 16px end cap, a 6px gap and a 10px gap before the code. For
        // x=0, w=300, label width 60 and code width 40, the rule runs from 92 to 228.
        val ruleEnd = codeX - 10f - 16f - 6f
        if (ruleEnd > ruleStart) {
            val cy = y + h / 2f
            c.drawRect(RectF(ruleStart, cy - 1.5f, ruleEnd, cy + 1.5f), rulePaint)
        }
        // The code text is shifted left by the cap width plus its gap, so it ends 6px before the
        // cap.
        c.drawText(code, codeX - 16f - 6f, y + h - 6f, codePaint)
        capBar(c, right - 16f, y, 16f, h, p, capRight = true)
        return y + h + 10f   // 返回内容起始 y
    }

    // ── 优先级块：色块上居中画 1～3 个 "▲" ───────────────────────────────
    fun gravBlock(c: Canvas, x: Float, y: Float, w: Float, h: Float, priority: Int, color: String) {
        c.drawRoundRect(RectF(x, y, x + w, y + h), 4f, 4f, paint(color))
        // Priority is clamped, so 0 draws one triangle and 5 draws three.
        val s = "▲".repeat(priority.coerceIn(1, 3))
        val tp = text(BLACK, 11f).apply { textAlign = Paint.Align.CENTER }
        c.drawText(s, x + w / 2f, y + h / 2f + 4f, tp)
    }

    // ── 星历：年.年内第几天（三位）─────────────────────────────────────────────
    fun stardate(year: Int, dayOfYear: Int): String =
        "%d.%03d".format(year, dayOfYear)
}
