package liang.lollipop.skin

/**
 * Thrown when a skin cannot be found, for example when the Application is no SkinApplication.
 */
class SkinException(message: String) : RuntimeException(message)
