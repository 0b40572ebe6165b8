/*
 * Collects helpers for the form screens. They write a Base64 copy of a file to external storage,
 * map field types to typed result columns and read back whichever column is filled, and push
 * stored values into form widgets. They also wrap a field in a row with a scan image, read
 * PRODINFO_FORM rows, parse the stored XML into nested hashtables, and start the ContentValues for
 * a result row. getUiFormWynikTypeName and getValue build column names from the same suffix
 * constants. readProdinfoData looks up a row and passes its XML to readInputData, and database
 * access goes through the SFARuntime singleton.
 */
package pl.sellero.sfa.presentation.newform

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.os.Environment
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Hashtable

import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Node

import pl.sellero.sfa.R
import pl.sellero.sfa.SFARuntime
import pl.sellero.sfa.data.SimpleFormItem
import pl.sellero.sfa.data.newforms.NewFormData
import pl.sellero.sfa.utils.sql.Bpower2Logs

import timber.log.Timber

object FormUtils {

    /**
     * These suffixes are appended to a caller's prefix to form typed column names. NULL is the
     * literal text that getValue treats as no value.
     */
    private const val TXT = "_TXT"
    private const val INT = "_INT"
    private const val DEC = "_DEC"
    private const val DATE = "_DATE"
    private const val SLO = "_SLO"
    private const val NULL = "null"
    /**
     * addScanBtn puts this tag on the scan ImageView it creates, so that view can be picked out by
     * its tag.
     */
    const val SCAN_BUTTON_TAG = "form_utils_scan_button_tag"

    @JvmStatic
    fun convertPdfToBase64(filePath: String?, newFileName: String): String? {
        var input: BufferedInputStream? = null
        var output: BufferedOutputStream? = null
        var finalPath:String
        var encodeByte: ByteArray
        try {
            if (filePath == null) {
                // Throwing here sends a null path to the same null return as an I/O failure.
                throw IllegalArgumentException()
            }
            val pdfFile = File(filePath)
            input = BufferedInputStream(
                    FileInputStream(pdfFile))
            // The buffer is sized from the file length cast to Int and filled by one read call.
            val bytes = ByteArray(pdfFile.length().toInt())
            input.read(bytes)
            encodeByte = Base64.encode(bytes, Base64.DEFAULT)
            // The year, month and day digits plus a slash name one folder per day, so files
            // written on the same day share a directory.
            val time = SimpleDateFormat("yyyMMdd").format(Date()) + "/"
            val directoryPath = Environment.getExternalStorageDirectory().toString() + "/SFA/pdata/" + time
            val dir = File(directoryPath)
            // The result of mkdirs is not checked. If the folder cannot be created,
            // FileOutputStream throws an IOException and the method returns null.
            if (!dir.isDirectory){
                dir.mkdirs()
            }
            finalPath = directoryPath + newFileName
            output = BufferedOutputStream(FileOutputStream(finalPath))
            output.write(encodeByte)
        } catch (e: IllegalArgumentException) {
            return null
        } catch (e: IOException) {
            return null
        } finally {
            closeResource(input)
            closeResource(output)
        }
        return finalPath
    }

    // maps a form field type to the result column holding its value
    @JvmStatic
    fun getUiFormWynikTypeName(type: Int, prefix: String): String {
        // For example, type 9 with prefix "UFW" gives "UFW_DEC". An unlisted type such as 13 falls
        // to _TXT, like type 4.
        return when (type) {
            1 -> prefix + SLO
            4, 15, 23, 28, 99 -> prefix + TXT
            5, 7, 8 -> prefix + DATE
            2, 3, 6, 10, 11, 12, 18, 19, 20, 21, 29, 30, 33 -> prefix + INT
            9 -> prefix + DEC
            else -> prefix + TXT
        }
    }

    @JvmStatic
    fun getValue(prefix: String, selectCursor: Cursor): String {
        var resultValue = ""

        if (!selectCursor.isNull(selectCursor.getColumnIndex(prefix + INT))
                && !selectCursor.getString(selectCursor.getColumnIndex(prefix + INT)).equals(NULL, ignoreCase = true)) {
            resultValue = selectCursor.getString(selectCursor.getColumnIndex(prefix + INT))
        } else if (!selectCursor.isNull(selectCursor.getColumnIndex(prefix + DEC))
                && !selectCursor.getString(selectCursor.getColumnIndex(prefix + DEC)).equals(NULL, ignoreCase = true)) {
            resultValue = selectCursor.getString(selectCursor.getColumnIndex(prefix + DEC))
        } else if (!selectCursor.isNull(selectCursor.getColumnIndex(prefix + DATE))
                && !selectCursor.getString(selectCursor.getColumnIndex(prefix + DATE)).equals(NULL, ignoreCase = true)) {
            resultValue = selectCursor.getString(selectCursor.getColumnIndex(prefix + DATE))
        } else if (!selectCursor.isNull(selectCursor.getColumnIndex(prefix + TXT))
                && !selectCursor.getString(selectCursor.getColumnIndex(prefix + TXT)).equals(NULL, ignoreCase = true)) {
            resultValue = selectCursor.getString(selectCursor.getColumnIndex(prefix + TXT))
        } else if (!selectCursor.isNull(selectCursor.getColumnIndex(prefix + SLO))
                && !selectCursor.getString(selectCursor.getColumnIndex(prefix + SLO)).equals(NULL, ignoreCase = true)) {
            resultValue = selectCursor.getString(selectCursor.getColumnIndex(prefix + SLO))
        }

        return resultValue
    }

    /**
     * Close failures are logged, not rethrown, so an error here cannot replace the return value of
     * the caller's finally block.
     */
    private fun closeResource(c: Closeable?) {
        if (c != null) {
            try {
                c.close()
            } catch (e: Exception) {
                Timber.e(e)
            }

        }
    }

    @JvmStatic
    fun updateFormView(item: SimpleFormItem) {
        if (item.formView is CheckBox) {
            (item.formView as CheckBox).isChecked = item.value == "1"
        } else if (item.formView is Button) {
            (item.formView as Button).text = item.value
        } else if (item.formView is TextView) {
            // An empty value clears the text first. For a type-1 field whose non-empty value
            // matches no key, the text shown before stays unchanged.
            if (item.value.isEmpty()) {
                (item.formView as TextView).text = item.value
            }
            // dictionary field: show the label matching the stored key
            if (item.type == 1) {
                // Each sloValues entry is a key and label pair. The loop does not break, so the
                // last matching key wins. For example, value "3" with entries ["1","A"] and
                // ["3","C"] shows "C".
                for (objArr in item.sloValues) {
                    if (objArr[0].toString() == item.value) {
                        (item.formView as TextView).text = objArr[1]
                    }
                }
            } else {
                (item.formView as TextView).text = item.value
            }
        } else if (item.formView is Spinner && item.value != null && item.sloValues != null) {
            // Stays -1 when no key matches the value, and the last match wins. This branch runs
            // only when both value and sloValues are non-null.
            var selIndex = -1
            for (i in item.sloValues.indices) {
                if (item.value == item.sloValues[i][0]) {
                    selIndex = i
                }
            }
            (item.formView as Spinner).setSelection(selIndex)
        }
    }

    @JvmStatic
    fun updateFormView(item: SimpleFormItem, value: String) {
        if (item.formView is CheckBox) {
            (item.formView as CheckBox).isChecked = "1" == value
        } else if (item.formView is Button) {
            (item.formView as Button).text = value
        } else if (item.formView is TextView) {
            (item.formView as TextView).text = value
        } else if (item.formView is Spinner) {
            var intValue = -1
            for (i in item.sloValues.indices) {
                if (value == item.sloValues[i][0]) {
                    intValue = i
                }
            }
            (item.formView as Spinner).setSelection(intValue)
        }
    }

    @JvmStatic
    fun addScanBtn(context: Context, formView: View, onBtnClickListener: View.OnClickListener): View {
        return addScanBtn(context, formView, onBtnClickListener, ViewGroup.LayoutParams.MATCH_PARENT, 10)
    }

    @JvmStatic
    fun addScanBtn(context: Context, formView: View, onBtnClickListener: View.OnClickListener, width: Int, widthRatio: Int): View{
        val mainLayout = LinearLayout(context)
        val mainLayoutParams = LinearLayout.LayoutParams(
                width,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        mainLayout.layoutParams = mainLayoutParams
        mainLayout.orientation = LinearLayout.HORIZONTAL

        val formViewLayoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        formViewLayoutParams.weight = widthRatio.toFloat()
        formView.layoutParams = formViewLayoutParams

        val scanBtn = ImageView(context)
        scanBtn.setImageResource(R.drawable.action_scan_barcode)
        val scanBtnLayoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        scanBtnLayoutParams.weight = 1f
        scanBtnLayoutParams.gravity = Gravity.CENTER_VERTICAL
        scanBtn.layoutParams = scanBtnLayoutParams
        // These limits are pixel values set on the image.
        scanBtn.maxWidth = 20
        scanBtn.maxHeight = 20
        // The same listener instance is passed in by the caller and receives the image's clicks.
        scanBtn.setOnClickListener(onBtnClickListener)
        scanBtn.tag = SCAN_BUTTON_TAG

        mainLayout.addView(formView)
        mainLayout.addView(scanBtn)
        return mainLayout
    }

    @JvmStatic
    fun readProdinfoId(formReferenceId: Int, formId: Int): Int{
        var prodinfoId = 0
        val db = (SFARuntime.getInstance().sfaDb).readableDatabase
        val cursor = db.rawQuery("select PIF_ID from PRODINFO_FORM "+
                    "where PIF_ID_REF = ? and PIF_ID_FORM = ?", arrayOf(formReferenceId.toString(), formId.toString()))
        if (cursor.moveToFirst()) {
            prodinfoId = cursor.getInt(0)
        }
        // The cursor is closed only on this normal path. An exception thrown by the query or the
        // read skips it.
        cursor.close()
        return prodinfoId
    }

    /**
     * Reads the PIF_WARTOSC XML for one PIF_ID and parses it with readInputData. It returns an
     * empty table when no row exists.
     */
    private fun readProdinfoData(prodInfo: Int): Hashtable<String, Hashtable<*, *>> {

        val db = (SFARuntime.getInstance().sfaDb).readableDatabase
        val cursor = db.rawQuery("select PIF_WARTOSC from PRODINFO_FORM where PIF_ID = ?", arrayOf(prodInfo.toString()))
        var data = Hashtable<String, Hashtable<*, *>>()

        if (cursor.moveToFirst()) {

            val currentDataXml = cursor.getString(0)
            data = readInputData(currentDataXml)

        }

        cursor.close()
        return data
    }

    @JvmStatic
    fun readInputData(currentDataXml: String): Hashtable<String, Hashtable<*, *>> {

        Bpower2Logs.i("formUtils", "readInputData:$currentDataXml")
        // parse the XML into nested hashtables: section -> group -> table -> row -> field value
        val factory = DocumentBuilderFactory.newInstance()
        val rv = Hashtable<String, Hashtable<*, *>>()
        try {
            val builder = factory.newDocumentBuilder()
            val doc = builder.parse(ByteArrayInputStream(currentDataXml.toByteArray()))
            //root element
            val root = doc.documentElement
            val sections = root.childNodes
            for (j in 0 until sections.length) {
                val section = sections.item(j)
                // Element-type checks at every level skip whitespace text and comments between
                // tags.
                if (section.nodeType == Node.ELEMENT_NODE) {
                    //each section to hashtable
                    val tmpSection = Hashtable<Any, Any>()
                    rv[section.attributes.getNamedItem("id").nodeValue] = tmpSection

                    val groups = section.childNodes
                    for (g in 0 until groups.length) {
                        val group = groups.item(g)
                        if (group.nodeType == Node.ELEMENT_NODE) {
                            //each group to hashtable
                            val tmpGroup = Hashtable<Any, Any>()
                            tmpSection[group.attributes.getNamedItem("id").nodeValue] = tmpGroup

                            val tables = group.childNodes
                            for (t in 0 until tables.length) {
                                val table = tables.item(t)
                                if (table.nodeType == Node.ELEMENT_NODE) {
                                    //each table to hashtable
                                    val tmpTable = Hashtable<Any, Any>()
                                    tmpGroup[table.attributes.getNamedItem("id").nodeValue] = tmpTable

                                    val rows = table.childNodes
                                    for (r in 0 until rows.length) {
                                        val row = rows.item(r)
                                        if (row.nodeType == Node.ELEMENT_NODE) {
                                            //each row to hashtable of field values
                                            val rowArr = Hashtable<Any, Any>()
                                            tmpTable[row.attributes.getNamedItem("id").nodeValue] = rowArr

                                            val cntrs = row.childNodes
                                            for (c in 0 until cntrs.length) {
                                                val cntr = cntrs.item(c)
                                                if (cntr.nodeType == Node.ELEMENT_NODE) {
                                                    val cntrValue = cntr.childNodes
                                                    for (cv in 0 until cntrValue.length) {
                                                        val value = cntrValue.item(cv)
                                                        // Only a TEXT_NODE child counts. A field with no
                                                        // text, or with only CDATA, gets no entry in its
                                                        // row.
                                                        if (value.nodeType == Node.TEXT_NODE) {

                                                            rowArr[cntr.attributes.getNamedItem("id").nodeValue] = value.nodeValue
                                                            Bpower2Logs.i("formUtils", "Set value: " + cntr.attributes.getNamedItem("id").nodeValue + " -- " + value.nodeValue)
                                                            // The break keeps only the first text child of a
                                                            // field.
                                                            break
                                                        }
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Bpower2Logs.e("formUtils", "readInputData error:" + e.message)
        }

        return rv
    }

    @JvmStatic
    fun prepareTableContentValues(data: NewFormData): ContentValues {
        val values = ContentValues()
        values.put("UFW_ENUM_REF", data.locationEnum)
        values.put("UFW_ID_REF", "" + data.formReferenceId)
        values.put("UFW_ID_FORM", "" + data.formId)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        val date = Date()
        values.put("UFW_DATA_CZAS", dateFormat.format(date))
        values.put("UFW_ENUM_STATUS", "0")
        return values
    }
}
