package com.alvevex.auto

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Bundle
import kotlin.math.ceil

/**
 * 桌面小工具（App Widget）—— 让外部 App 的小工具直接长在启动器里。
 *
 * 做法：[AppWidgetHost] 绑定第三方小工具。
 * 绑定先走 [bindIfAllowed]；失败时调用方启动 [consentIntent]，让用户在系统授权页允许。
 */
object LauncherWidgets {

    /** 宿主 id，固定常量。 */
    const val HOST_ID: Int = 3564

    /** AppWidgetManager 单例。 */
    fun manager(ctx: Context): AppWidgetManager = AppWidgetManager.getInstance(ctx)

    /** 拿一个新 AppWidgetHost（调用方负责 startListening）。 */
    fun host(ctx: Context): AppWidgetHost = AppWidgetHost(ctx.applicationContext, HOST_ID)

    /** 某个已分配 id 的小工具的 [AppWidgetProviderInfo]；查不到或出错时为 null。 */
    fun info(ctx: Context, appWidgetId: Int): AppWidgetProviderInfo? =
        runCatching { manager(ctx).getAppWidgetInfo(appWidgetId) }.getOrNull()

    /**
     * 当前设备上所有可选小工具的 [AppWidgetProviderInfo] 列表：
     * 先放 [GARRAVAN] 的，再按 App 名、小工具名（均小写）排序。
     */
    fun providers(ctx: Context): List<AppWidgetProviderInfo> {
        val pm = ctx.packageManager
        // If querying providers throws, the list is empty instead of failing. [GARRAVAN] entries
        // sort first (key 0 before 1), then by lowercase app label, then by widget label.
        return runCatching { manager(ctx).installedProviders }.getOrDefault(emptyList())
            .sortedWith(
                compareBy<AppWidgetProviderInfo> { if (it.provider.packageName == GARRAVAN) 0 else 1 }
                    .thenBy { appLabel(ctx, it).lowercase() }
                    .thenBy { label(pm, it).lowercase() }
            )
    }

    private const val GARRAVAN = "com.garravan.app"

    /** 用户友好 label；取不到或为空白时退到类名短名。 */
    fun label(pm: PackageManager, info: AppWidgetProviderInfo): String {
        // A blank or throwing loadLabel falls back to the last dot segment of the provider's short
        // class name, so the result is never null.
        return runCatching { info.loadLabel(pm) }.getOrNull()
            ?.takeIf(String::isNotBlank) ?: info.provider.shortClassName.substringAfterLast('.')
    }

    /** 小工具所属 App 的桌面名，而不是它在 AppWidgetProviderInfo 里的 manifest label。 */
    fun appLabel(ctx: Context, info: AppWidgetProviderInfo): String {
        val pkg = info.provider.packageName
        return runCatching {
            val pm = ctx.packageManager
            // If the package cannot be resolved, the package name itself is returned.
            pm.getApplicationLabel(pm.getApplicationInfo(info.provider.packageName, 0)).toString()
        }.getOrNull() ?: pkg
    }

    /**
     * 小工具默认格子跨度（列 × 行）：把 minWidth/minHeight 换算成近似格子数后，
     * 列 clamp 到 [1, cols]，行 clamp 到 [1, 4]。
     */
    fun defaultSpan(info: AppWidgetProviderInfo, cols: Int): Pair<Int, Int> {
        // Uses the system display density, not the density of the given context.
        val density = Resources.getSystem().displayMetrics.density
        return Pair(
            cells(density, info.minWidth).coerceIn(1, cols),
            cells(density, info.minHeight).coerceIn(1, 4),
        )
    }

    /** 像素尺寸 → 粗略格子数（每格 ≈ 70dp），至少 1。 */
    private fun cells(density: Float, px: Int): Int {
        // Example: 220px at density 2 is 110dp, and (110+30)/70 = 2 cells. 250px gives 125dp, and
        // ceil(2.21) = 3.
        val dp = px / density
        return ceil((dp + 30f) / 70f).toInt().coerceAtLeast(1)
    }

    /**
     * 静默绑定：已授权 → 直接绑，返回 true。未授权或出错 → false（调用方应启动 [consentIntent] 让用户去授权）。
     */
    fun bindIfAllowed(ctx: Context, appWidgetId: Int, info: AppWidgetProviderInfo): Boolean {
        val opts = Bundle()
        return runCatching {
            // Any exception here yields false, the same as a refused bind. opts is empty, so no
            // size options are sent with the bind.
            manager(ctx).bindAppWidgetIdIfAllowed(appWidgetId, info.profile, info.provider, opts)
        }.getOrDefault(false)
    }

    /** 系统授权页 Intent —— 用户允许后再次 [bindIfAllowed]。 */
    fun consentIntent(appWidgetId: Int, info: AppWidgetProviderInfo): Intent =
        Intent(AppWidgetManager.ACTION_APPWIDGET_BIND).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
            // The profile lets the system bind a provider that belongs to another user profile.
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.profile)
        }

    /** 小工具的配置页 Intent；小工具没有配置页时为 null。 */
    fun configureIntent(appWidgetId: Int, info: AppWidgetProviderInfo): Intent? =
        info.configure?.let {
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).apply {
                component = it
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
        }

    /**
     * 把 wDp×hDp 作为最小/最大尺寸报给小工具（onAppWidgetOptionsChanged），让它按实际格子尺寸渲染；出错时忽略。
     */
    fun reportSize(ctx: Context, appWidgetId: Int, wDp: Int, hDp: Int) {
        runCatching {
            val mgr = manager(ctx)
            val b = Bundle().apply {
                // Min and max are equal, so the widget sees one fixed size.
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, wDp)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, wDp)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, hDp)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, hDp)
            }
            mgr.updateAppWidgetOptions(appWidgetId, b)
        }
    }

}
