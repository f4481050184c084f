/*
 * Stand-in for the device's contacts provider (ContactsContract, authority com.android.contacts), which Robolectric
 * doesn't have: phone rows (display_name, data1 = the number) inserted at `data/phones`, and `data/phones/filter/<text>`
 * answering, in the asked columns, the rows whose name or one of its words starts with the text (case ignored).
 * The start and the tests register it (Robolectric.setupContentProvider).
 */
package contacts

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone

class ContactsProvider : ContentProvider() {
    private val phones = mutableListOf<ContentValues>()

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        phones += ContentValues(values)
        return ContentUris.withAppendedId(uri, phones.size.toLong())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val text = uri.pathSegments.takeIf { it.getOrNull(2) == "filter" }?.getOrNull(3).orEmpty().lowercase()
        val columns = projection ?: arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)
        return MatrixCursor(columns).apply {
            phones.filter { p -> p.getAsString(Phone.DISPLAY_NAME).orEmpty().lowercase().let { listOf(it) + it.split(' ') }.any { it.startsWith(text) } }
                .forEach { p -> addRow(columns.map { p.get(it) }) }
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
