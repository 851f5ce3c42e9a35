/*
 * Declares a skin type that adds nothing to SkinInfo.
 */
package liang.lollipop.lpunch.data

import liang.lollipop.skin.SkinInfo

class PunchSkin:SkinInfo() {


}
