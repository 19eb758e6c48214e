/*
 * Gathers stateless helpers that callers invoke on an instance: number and currency formatting,
 * masking of phone and card strings, a Base64-style codec with its own UTF-8 step, date
 * reformatting, span builders that color or style text with app color resources, dp/px conversion,
 * network and device lookups, map marker bitmaps, and a mapper from category responses to list
 * items. The class has no fields, so calls can come in any order. encode runs text through
 * utf8Encode, and decode finishes with utf8Decode. All three build characters through
 * fromCharCode. Most parsing and formatting failures fall back to a default string instead of
 * throwing.
 */
package com.caldatra.Utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.util.Patterns
import androidx.core.content.ContextCompat
import com.caldatra.Network.CategoryItemResponse
import com.caldatra.R
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class Utilities {

    /**
     * Accepts only non-empty strings whose every char is a digit, so "12" passes while "-12",
     * "1.5" or " 12" do not. Character.isDigit also accepts non-ASCII digits.
     */
    fun isNumber(str: String?): Boolean {
        if (str == null || str.isEmpty()) {
            return false
        }
        for (i in str.indices) {
            if (!Character.isDigit(str[i])) {
                return false
            }
        }
        return true
    }

    /**
     * Prints a literal dollar sign, grouping commas and exactly two decimals rounded half-up, e.g.
     * 1234.567f gives "$1,234.57". Null or a formatting error yields "0.00" with no dollar sign.
     */
    fun numberFormat(amount: Float?): String {
        if (amount == null)
            return "0.00"
        try {
            val decimalFormat = DecimalFormat("$#,###,##0.00")
            decimalFormat.roundingMode = RoundingMode.HALF_UP
            return decimalFormat.format(amount)
        } catch (e: Exception) {
            return "0.00"
        }
    }

    /**
     * Matches the raw string, so any spaces or dashes make it "invalid". Visa is 4 plus 12 or 15
     * digits, Mastercard 51–55 plus 14 digits, and Amex 34 or 37 plus 13 digits.
     */
    fun getCreditCard(CreditCardNumber: String): String {
        val visaRegex = "^4[0-9]{12}(?:[0-9]{3})?\$".toRegex()
        val masterCardRegex = "^5[1-5][0-9]{14}$".toRegex()
        val amexRegex = "^3[47][0-9]{13}$".toRegex()
        val dinnerRegex = "^3(?:0[0-5]|[68][0-9])[0-9]{11}$".toRegex()
        val discoverRegex = "^6(?:011|5[0-9]{2})[0-9]{12}$".toRegex()
        val jcbRegex = "^(?:2131|1800|35\\d{3})\\d{11}$".toRegex()
        // Branches are tried in order. A number matching none of the three, e.g. 16 digits
        // starting with 6, returns "invalid".
        return when {
            visaRegex.matches(CreditCardNumber) -> "visa"
            masterCardRegex.matches(CreditCardNumber) -> "mastercard"
            amexRegex.matches(CreditCardNumber) -> "american-express"
            else -> "invalid"
        }
    }

    /**
     * The Int overload groups thousands with no decimals and no dollar sign, e.g. 1234567 gives
     * "1,234,567". Its null fallback still reads "0.00".
     */
    fun numberFormat(amount: Int?): String {
        if (amount == null)
            return "0.00"
        try {
            val decimalFormat = DecimalFormat("#,###,##0")
            decimalFormat.roundingMode = RoundingMode.HALF_UP
            return decimalFormat.format(amount)
        } catch (e: Exception) {
            return "0.00"
        }
    }

    /**
     * Rounds to whole dollars half-up, so 12.5f gives "$13" and 1234.4f gives "$1,234".
     */
    fun shortPriceFormat(amount: Float?): String {
        if (amount == null)
            return "0.00"
        try {
            val decimalFormat = DecimalFormat("$#,###,##0")
            decimalFormat.roundingMode = RoundingMode.HALF_UP
            return decimalFormat.format(amount)
        } catch (e: Exception) {
            return "0.00"
        }
    }


    /**
     * Shapes the digits by checking the output length, not the input index. "(" goes before the
     * first digit, ") " is added once the output reaches 4 chars, and a space at 9. For example,
     * "555-123-4567" becomes "(555) 123 4567". Any digits after the tenth are appended with no
     * separator.
     */
    fun formatPhone(phone: String): String {
        // Only dashes and spaces are removed. Parentheses or dots in the input stay and shift the
        // length checkpoints.
        val phone = phone.replace("-", "").replace(" ", "")
        var result = ""
        for (i in 0 until phone.length) {
            val x = phone[i];
            when (result.length) {
                0 -> result += "($x"
                4 -> result += ") $x"
                9 -> result += " $x"
                else -> result += "$x"
            }
        }
        return result
    }

    /**
     * Masks digits as the number grows: up to four digits are shown as typed, and after that
     * leading digits turn into bullets in groups of four.
     */
    fun formatCard(cardNumber: String): String {
        var card = cardNumber.replace("-", "").replace(" ", "")
        var index = 0
        var result = ""
        for (i in 0 until card.length) {
            val x = card[i];
            when (index) {
                0 -> result += "$x"
                1 -> result += "$x"
                2 -> result += "$x"
                3 -> result += "$x"
                // From the fifth digit on, result is rebuilt from card instead of appended, so
                // only the branch of the last iteration decides the output. For 5 to 16 digits it
                // keeps the last four, e.g. "123456" gives "•• 3456" and a 16-digit number gives
                // "•••• •••• •••• " plus its last four.
                4 -> result = "• ${card.substring(1)}"
                5 -> result = "•• ${card.substring(2)}"
                6 -> result = "••• ${card.substring(3)}"
                7 -> result = "•••• ${card.substring(4)}"
                8 -> result = "•••• •${card.substring(5)}"
                9 -> result = "•••• ••${card.substring(6)}"
                10 -> result = "•••• •••${card.substring(7)}"
                11 -> result = "•••• •••• ${card.substring(8)}"
                12 -> result = "•••• •••• •${card.substring(9)}"
                13 -> result = "•••• •••• ••${card.substring(10)}"
                14 -> result = "•••• •••• •••${card.substring(11)}"
                // Past 16 digits the else branch keeps everything from position 12, so a 19-digit
                // number shows seven trailing digits.
                15 -> result = "•••• •••• •••• ${card.substring(12)}"
                else -> result = "•••• •••• •••• ${card.substring(12)}"
            }
            index++
        }
        return result
    }

    /**
     * Sends a HEAD request and returns true only on a 200 status. Any other status, a null or
     * malformed URL, or an I/O failure gives false. The call blocks the calling thread on network
     * I/O.
     */
    fun imageExists(urlPicture: String?): Boolean {
        var exists = false
        try {
            // setFollowRedirects is static on HttpURLConnection, so it turns off redirects for
            // every connection opened afterwards in the process. Here a 301 or 302 therefore
            // counts as not existing.
            HttpURLConnection.setFollowRedirects(false)
            val connection = URL(urlPicture).openConnection() as HttpURLConnection
            connection.requestMethod = "HEAD"
            if (connection.responseCode == HttpURLConnection.HTTP_OK)
                exists = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return exists
    }


    /**
     * Null or empty input returns false before the !! is reached. Otherwise the whole text must
     * match the platform email pattern.
     */
    fun isValidEmail(target: CharSequence?): Boolean {
        return if (TextUtils.isEmpty(target)) false else Patterns.EMAIL_ADDRESS.matcher(target!!).matches()
    }

    // Base64-style encoding over the UTF-8 form of the input
    fun encode(input: String): String {
        // The 64 output symbols are followed by '=' at index 64, which marks padding whenever an
        // index is set to 64.
        val keyStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
        val output = StringBuffer()
        var chr1: Int
        var chr2: Int
        var chr3: Int
        var enc1: Int
        var enc2: Int
        var enc3: Int
        var enc4: Int
        var i = 0

        // utf8Encode writes one char per UTF-8 byte value, so for code points up to 0xFFFF each
        // char read below fits in 8 bits.
        val input = utf8Encode(input)

        while (i < input.length) {
            chr1 = Character.codePointAt(input, i++)
            chr2 = Character.codePointAt(input, i++)
            chr3 = Character.codePointAt(input, i++)

            // The bits of three chars are split into four 6-bit indexes; infix operators apply
            // left to right, so "chr1 and 3 shl 4" is (chr1 and 3) shl 4. For "123" (49, 50, 51)
            // the indexes are 12, 19, 8, 51, giving "MTIz".
            enc1 = chr1 shr 2
            enc2 = chr1 and 3 shl 4 or (chr2 shr 4)
            enc3 = chr2 and 15 shl 2 or (chr3 shr 6)
            enc4 = chr3 and 63

            // If chr2 is not a digit character, '=' replaces the third and fourth symbols. If chr2
            // is a digit but chr3 is not, only the fourth is replaced. So "Man" (77, 97, 110)
            // computes 19, 22, 5, 46 but outputs "TW==", while "123" keeps all four symbols.
            if (!Character.isDigit(chr2.toChar())) {
                enc3 = 64; enc4 = 64
            } else if (!Character.isDigit(chr3.toChar())) {
                enc4 = 64
            }
            output.append(keyStr[enc1]).append(keyStr[enc2]).append(keyStr[enc3]).append(keyStr[enc4])
        }
        return output.toString()
    }

    /**
     * Writes each code point as one, two or three chars holding UTF-8 byte values. Below 128 it is
     * copied, 128–2047 becomes two bytes, and anything higher becomes three. Example: 'é' (233)
     * becomes 195 (233 shr 6 or 192) and 169 (233 and 63 or 128).
     */
    private fun utf8Encode(string: String): String {
        var string = string
        // Line breaks in "\r\n" or "\n" form are dropped before encoding, so decode never gets
        // them back. A lone "\r" is kept.
        string = string.replace("(\r\n|\n)".toRegex(), "")
        var utftext = ""

        for (n in 0 until string.length) {
            val c = Character.codePointAt(string, n)
            when {
                c < 128 -> utftext += fromCharCode(c)
                c in 128..2047 -> {
                    utftext += fromCharCode(c shr 6 or 192)
                    utftext += fromCharCode(c and 63 or 128)
                }
                else -> {
                    utftext += fromCharCode(c shr 12 or 224)
                    utftext += fromCharCode(c shr 6 and 63 or 128)
                    utftext += fromCharCode(c and 63 or 128)
                }
            }
        }
        return utftext
    }

    /**
     * Appends each argument as a code point. Callers pass one value at a time, so the result is a
     * single char for any value up to 0xFFFF.
     */
    private fun fromCharCode(vararg codePoints: Int): String {
        return codePoints.fold(
            StringBuilder(codePoints.size)
        ) { sb, codePoint ->
            sb.appendCodePoint(codePoint)
        }.toString()
    }

    /**
     * Reverses the symbol step: each group of four symbols maps back to keyStr indexes and
     * rebuilds up to three chars, where index 64 ('=') suppresses the second or third char.
     * utf8Decode then joins the byte-chars. Any exception during this returns an empty string.
     */
    fun decode(input: String): String {
        try {
            val keyStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
            var output = ""
            val regex = Regex("[^A-Za-z0-9 ]")
            // newText keeps only letters, digits and spaces and is used only to bound the loop.
            // The symbols themselves are read from input with the same counter.
            val newText = regex.replace(input, "")
            var n = 0
            while (n < newText.length) {
                val e1 = keyStr.indexOf(input[n++])
                val e2 = keyStr.indexOf(input[n++])
                val e3 = keyStr.indexOf(input[n++])
                val e4 = keyStr.indexOf(input[n++])
                // Example: "TW==" gives indexes 19, 22, 64, 64. The first char is 19 shl 2 or (22
                // shr 4) = 77 ('M'), and both later chars are skipped because e3 and e4 are 64.
                val c2 = e2 and 15 shl 4 or (e3 shr 2)
                val c3 = e3 and 3 shl 6 or e4
                output += fromCharCode((e1 shl 2 or (e2 shr 4)))
                if (e3 != 64) {
                    output += fromCharCode(c2)
                }
                if (e4 != 64) {
                    output += fromCharCode(c3)
                }
            }

            return utf8Decode(output);
        } catch (e: Exception) {
            return ""
        }
    }

    /**
     * Values below 128 pass through, and 192–223 start a two-byte sequence. Anything else,
     * including 128–191, is read as the lead of a three-byte sequence. Example: 195, 169 gives (3
     * shl 6) or 41 = 233 ('é'). A lead byte near the end makes codePointAt read past the input and
     * throw, which decode turns into "".
     */
    private fun utf8Decode(input: String): String {
        var string = ""
        var i = 0
        var c = 0
        var c2 = 0
        var c3: Int
        while (i < input.length) {
            c = Character.codePointAt(input, i)
            when {
                c < 128 -> {
                    string += fromCharCode(c)
                    i++
                }
                c > 191 && c < 224 -> {
                    c2 = Character.codePointAt(input, i + 1)
                    string += fromCharCode(c and 31 shl 6 or (c2 and 63))
                    i += 2
                }
                else -> {
                    c2 = Character.codePointAt(input, i + 1)
                    c3 = Character.codePointAt(input, i + 2)
                    string += fromCharCode(c and 15 shl 12 or (c2 and 63 shl 6) or (c3 and 63))
                    i += 3
                }
            }
        }
        return string
    }


    /**
     * Parses in the default time zone but formats in the zone looked up for "etc/UTC", putting the
     * date and a 12-hour time on two lines. On a UTC device, "2021-03-05 14:07:00" gives
     * "05/03/2021\n02:07 PM". If parsing fails, the input comes back unchanged.
     */
    fun formatDate12Hours(date: String): String {
        var dateStr = date
        val utc = TimeZone.getTimeZone("etc/UTC")
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val targetSdf = SimpleDateFormat("dd/MM/yyyy\nhh:mm aa", Locale.US)
        targetSdf.timeZone = utc
        try {
            val fechaDate = sdf.parse(date)!!
            dateStr = targetSdf.format(fechaDate)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return dateStr
    }

    /**
     * Both formatters use the default locale and zone, so only the layout changes:
     * "2021-03-05T14:07:00.000" gives "05/03/2021". Text that can't be parsed is returned as is.
     */
    fun formatDateGeneral(date: String): String {
        try {
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
            val shortFormatter = SimpleDateFormat("dd/MM/yyyy")
            return shortFormatter.format(formatter.parse(date))
        } catch (ex: Exception) {
            return date
        }
    }

    /**
     * Uses the same parse as formatDateGeneral, then slices the dd/MM/yyyy text at fixed offsets
     * and replaces the month digits with a Spanish name, e.g. "2021-03-05T14:07:00.000" gives "05
     * de Marzo 2021".
     */
    fun formatDateLetters(date: String): String {
        try {
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
            val shortFormatter = SimpleDateFormat("dd/MM/yyyy")
            var string = shortFormatter.format(formatter.parse(date))
            var day = string.substring(0, 2)
            var mes = string.substring(3, 5)
            var year = string.substring(6, string.length)
            mes = when (mes) {
                "01" -> "Enero"
                "02" -> "Febrero"
                "03" -> "Marzo"
                "04" -> "Abril"
                "05" -> "Mayo"
                "06" -> "Junio"
                "07" -> "Julio"
                "08" -> "Agosto"
                "09" -> "Septiembre"
                "10" -> "Octubre"
                "11" -> "Noviembre"
                "12" -> "Diciembre"
                else -> mes
            }
            return "$day de $mes $year"
        } catch (ex: Exception) {
            return date
        }
    }

    /**
     * Each generateSpannable helper wraps the text in a new SpannableString with spans over its
     * full length. Flag 0 here behaves like exclusive-exclusive for the color span.
     */
    fun generateSpannableBlack(context: Context, header: String): SpannableString {
        val builder = SpannableString(header)
        builder.setSpan(ForegroundColorSpan(context.getColor(R.color.colorPrimaryDark)), 0, builder.length, 0)
        return builder
    }

    fun generateSpannableBlueSea(context: Context, header: String): SpannableString {
        val builder = SpannableString(header)
        builder.setSpan(ForegroundColorSpan(context.getColor(R.color.colorBlueSea)), 0, builder.length, 0)
        return builder
    }

    /**
     * Combines the colorPrimaryDark color with a bold StyleSpan over the same range.
     */
    fun generateSpannableBlackBold(context: Context, header: String): SpannableString {
        val builder = SpannableString(header)
        builder.setSpan(ForegroundColorSpan(context.getColor(R.color.colorPrimaryDark)), 0, builder.length, 0)
        builder.setSpan(StyleSpan(Typeface.BOLD), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    fun generateSpannableAccent(context: Context, value: String): SpannableString {
        val builder = SpannableString(value)
        builder.setSpan(ForegroundColorSpan(context.getColor(R.color.colorAccent)), 0, builder.length, 0)
        return builder
    }

    fun generateSpannableAccentBold(context: Context, value: String): SpannableString {
        val builder = SpannableString(value)
        builder.setSpan(ForegroundColorSpan(context.getColor(R.color.colorAccent)), 0, builder.length, 0)
        builder.setSpan(StyleSpan(Typeface.BOLD), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    fun generateSpannableSecondary(context: Context, value: String): SpannableString {
        val builder = SpannableString(value)
        builder.setSpan(ForegroundColorSpan(context.getColor(R.color.colorSecondary)), 0, builder.length, 0)
        return builder
    }

    fun generateSpannableSecondaryBold(context: Context, value: String): SpannableString {
        val builder = SpannableString(value)
        builder.setSpan(ForegroundColorSpan(context.getColor(R.color.colorSecondary)), 0, builder.length, 0)
        builder.setSpan(StyleSpan(Typeface.BOLD), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /**
     * Applies colorGreen together with a bold StyleSpan.
     */
    fun generateSpannableGreen(context: Context, value: String): SpannableString {
        val builder = SpannableString(value)
        builder.setSpan(ForegroundColorSpan(context.getColor(R.color.colorGreen)), 0, builder.length, 0)
        builder.setSpan(StyleSpan(Typeface.BOLD), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    fun generateSpannableGray(context: Context, value: String): SpannableString {
        val builder = SpannableString(value)
        builder.setSpan(ForegroundColorSpan(context.getColor(R.color.colorTextData)), 0, builder.length, 0)
        return builder
    }

    /**
     * Applies colorSecondary plus a StrikethroughSpan, both exclusive-exclusive, so text inserted
     * at either edge stays unstyled.
     */
    fun generateSpannableSecondaryStrike(context: Context, header: String): SpannableString {
        val strikeThrough = StrikethroughSpan()
        val builder = SpannableString(header)
        builder.setSpan(ForegroundColorSpan(context.getColor(R.color.colorSecondary)), 0, builder.length, SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(strikeThrough, 0, builder.length, SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /**
     * Sets only a colorTextData color span across the whole value.
     */
    fun generateSpannableGrayLineTrough(context: Context, value: String): SpannableString {
        val spannableString = SpannableString(value)
        spannableString.setSpan(ForegroundColorSpan(context.getColor(R.color.colorTextData)), 0, spannableString.length, SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableString
    }

    /**
     * Applies the colorTextData gray with a strikethrough. The fresh StrikethroughSpan is needed
     * because one span object can't be attached twice.
     */
    fun generateSpannableBlackStrike(context: Context, header: String): SpannableString {
        val strikeThrough = StrikethroughSpan()
        val builder = SpannableString(header)
        builder.setSpan(ForegroundColorSpan(context.getColor(R.color.colorTextData)), 0, builder.length, SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(strikeThrough, 0, builder.length, SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    fun generateSpannableWhite(context: Context, value: String): SpannableString {
        val builder = SpannableString(value)
        builder.setSpan(ForegroundColorSpan(context.getColor(R.color.colorPrimary)), 0, builder.length, 0)
        return builder
    }

    /**
     * Splits on single spaces and sizes the first piece at 28 px and the second at 18 px
     * (AbsoluteSizeSpan without dip), joined by a line break, so "120 points" shows "120" above
     * "points". Input without a space throws IndexOutOfBoundsException, and words after the second
     * are dropped.
     */
    fun generateSpannableBluePoints(context: Context, value: String): CharSequence {
        val amounts = value.split(" ")
        val firstValue = SpannableString(amounts[0])
        firstValue.setSpan(AbsoluteSizeSpan(28), 0, firstValue.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        val secondValue = SpannableString(amounts[1])
        secondValue.setSpan(AbsoluteSizeSpan(18), 0, secondValue.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        return TextUtils.concat(firstValue, "\n", secondValue)
    }

    fun generateSpannableBlue(context: Context, value: String): SpannableString {
        val builder = SpannableString(value)
        builder.setSpan(ForegroundColorSpan(context.getColor(R.color.colorBlueDark)), 0, builder.length, 0)
        return builder
    }

    /**
     * Divides by display density and truncates toward zero: 100 px at density 2.625 gives 38 dp
     * (38.09).
     */
    public fun dpFromPx(context: Context, px: Float): Int {
        return (px / context.getResources().getDisplayMetrics().density).toInt()
    }

    /**
     * Multiplies by density and truncates instead of rounding: 10 dp at 2.625 gives 26 px (26.25).
     */
    public fun pxFromDp(context: Context, dp: Float): Int {
        return (dp * context.getResources().getDisplayMetrics().density).toInt()
    }

    fun pxFromDp(context: Context, dp: Int): Int = pxFromDp(context, dp.toFloat())

    /**
     * Returns true as soon as any network known to ConnectivityManager reports Wi-Fi or mobile
     * type, without checking whether it is connected.
     */
    fun hasWifi(context: Context): Boolean {
        var hasConnectedWifi = false
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val list = cm.allNetworks
            for (network in list) {
                val ni = cm.getNetworkInfo(network)
                if (ni != null) {
                    if ((ni.type == ConnectivityManager.TYPE_WIFI || ni.type == ConnectivityManager.TYPE_MOBILE)) {
                        return true
                    }
                }
            }
        } else {
            // On older releases a non-null mobile NetworkInfo returns true at once. Otherwise the
            // result is whether a Wi-Fi NetworkInfo object exists.
            val mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
            val wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            hasConnectedWifi = wifi != null
            if (mobile != null)
                return true
        }
        return hasConnectedWifi
    }

    /**
     * Maps each response to one ItemsCategories entry in list order. The picture URL is the
     * picturesBaseUrl string resource plus the first photo's description, or "" when there are no
     * photos.
     */
    fun categoryItemToItemCategories(list: ArrayList<CategoryItemResponse>, context: Context): MutableList<com.caldatra.Clases.ItemsCategories> {
        val result = arrayListOf<com.caldatra.Clases.ItemsCategories>()

        val pictureUrl = context.getString(R.string.picturesBaseUrl)

        list.forEach {
            val partialityPrice = it.partialityPrice
            // Net price is the list price minus savingPrice.
            val netPrice = it.price.minus(it.savingPrice)
            // When status is true, win must be non-null or the !! throws. Any other status,
            // including a null bluePoints, gives "".
            val points = if (it.bluePoints?.status == true) it.bluePoints!!.win!! else ""
            val url = if (!it.photos.isNullOrEmpty()) "$pictureUrl${it.photos!![0].description}" else ""
            var title = it.name
            // title starts as name and becomes detail's title only when detail exists. An
            // exception while reading it is printed and name is kept.
            try {
                if (it.detail != null)
                    title = it.detail!!.title
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            // Arguments are positional: the null, "" and false fill slots with fixed values.
            // Prices go in as their plain string form, not through numberFormat.
            result.add(com.caldatra.Clases.ItemsCategories(
                    it.percentagePrice,
                    it.black,
                    url,
                    it.brand?.name ?: "",
                    title,
                    it.code,
                    "$partialityPrice",
                    "$netPrice",
                    "${it.price}",
                    "${it.creditPrice}",
                    it.partiality,
                    null,
                    "",
                    it.shortDescription,
                    false,
                    points
            ))
        }
        return result
    }

    fun getIp(context: Context): String {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ipAddress = wm.connectionInfo.ipAddress
        val ip = String.format(
                "%d.%d.%d.%d",
                ipAddress and 0xff,
                ipAddress shr 8 and 0xff,
                ipAddress shr 16 and 0xff,
                ipAddress shr 24 and 0xff
        )
        return ip
    }

    /**
     * Reads the ANDROID_ID secure setting, passing null through to the caller.
     */
    fun getDeviceId(context: Context): String? {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID);
    }

    /**
     * Draws a drawable resource into an ARGB_8888 bitmap at its intrinsic size and wraps it for
     * use as a Maps marker icon. Null comes back if the drawable can't be loaded. A drawable with
     * no intrinsic size reports -1, which createBitmap rejects.
     */
    fun getBitmapDescriptor(context: Context, id: Int): BitmapDescriptor? {
        var vectorDrawable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            context.getDrawable(id)
        } else {
            ContextCompat.getDrawable(context, id)
        }
        if(vectorDrawable == null) return null
        val h = vectorDrawable!!.intrinsicHeight
        val w = vectorDrawable!!.intrinsicWidth
        // Bounds must be set before draw. The default empty bounds would leave the bitmap blank.
        vectorDrawable!!.setBounds(0, 0, w, h)
        val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas= Canvas(bm)
        vectorDrawable!!.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bm)
    }

    /**
     * True for any string BigInteger can parse, sign included, so "-12" passes where isNumber
     * refuses it. Null, empty or non-numeric input gives false.
     */
    fun isCredivaleElectronico(str: String?): Boolean {
        return str?.toBigIntegerOrNull() != null
    }
}
