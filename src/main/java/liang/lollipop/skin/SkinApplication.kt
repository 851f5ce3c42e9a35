package liang.lollipop.skin

/**
 * 可以自动换肤的Application
 */
interface SkinApplication {

    /**
     * 当前应用的皮肤，所有SkinActivity都有此皮肤则一致
     * 要换肤，请更换此皮肤的内容，然后请求换肤
     */
    val appSkin: SkinInfo

    /**
     * 请求换肤
     */
    fun onSkinChange()

}
