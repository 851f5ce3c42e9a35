package liang.lollipop.lpunch.utils

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * A dialog builder with the message already set. The caller adds the buttons and calls show().
 */
fun alert(context: Context, message: CharSequence): AlertDialog.Builder {
    return AlertDialog.Builder(context).setMessage(message)
}
