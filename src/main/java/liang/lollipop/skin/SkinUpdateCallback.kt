/*
 * Lets other objects react to each skin a SkinActivity applies.
 */
package liang.lollipop.skin

/**
 * 换肤完成的回调
 */
interface SkinUpdateCallback {

    fun onSkinUpdate(skin: SkinInfo)

}
