/*
 * Names the two screens a ScreenEvent can point at.
 */
package core.app.common.data.remote.model.push.event

enum class ScreenType { NOTIFICATIONS, PAGES }

data class ScreenEvent(val screenType: ScreenType)
