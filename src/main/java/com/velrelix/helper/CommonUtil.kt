/*
 * Gathers stateless helpers in a companion object for network and device checks, device identity,
 * date formatting, image loading and resizing, duration text and map distance. The helpers share
 * no state, but several build on one another: getDeviceHash combines getAppVersionName and
 * getDeviceId, saveResizedBitmap writes into getTempDirectory, formatDateTime joins the date and
 * time formatters, and distanceKm scales distanceMeters. Image loading runs calculateInSampleSize
 * before the full decode and rotateBitmap after it. Failures are mostly caught and turned into
 * fallback values such as false, an empty string, null, the current time or the unchanged input.
 */
package com.velrelix.helper

import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.ConnectivityManager
import android.os.Build
import android.media.ExifInterface
import android.telephony.TelephonyManager
import android.util.Log
import android.util.Patterns
import android.util.TypedValue
import com.mntwon.viewting.R
import com.velrelix.data.model.UserInfo
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class CommonUtil {

    companion object {

        /**
         * Returns true only when an active network is connected and not roaming, so a roaming
         * connection counts as unavailable; any exception from the lookup is printed and yields
         * false.
         */
        fun isNetworkAvailable(context: Context): Boolean {
            var isConn = false
            try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = connectivityManager.activeNetworkInfo
                if (networkInfo != null && networkInfo.isConnected && !networkInfo.isRoaming) {
                    isConn = true
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return isConn
        }

        /**
         * Builds the path of a temp folder under the app's external files directory and creates
         * that single folder with mkdir if it is missing; the path ends in a slash so callers
         * append a file name directly, as saveResizedBitmap does.
         */
        fun getTempDirectory(context: Context): String {
            val dir = context.getExternalFilesDir(null)

            val path = dir!!.toString() + "/temp/"
            val file = File(path)
            if (!file.exists() || !file.isDirectory) {
                file.mkdir()
            }

            return path
        }

        /**
         * Uses the system-wide display metrics rather than a context's, so the result follows the
         * device screen density.
         */
        fun dpToPx(dp: Float): Float {
            val metrics = Resources.getSystem().displayMetrics
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)
        }

        /**
         * Hashes the version name and device id joined by a colon with SHA-256 and returns 64
         * lowercase hex characters; any failure is printed and gives an empty string.
         */
        fun getDeviceHash(context: Context): String {
            try {
                val input = getAppVersionName(context) + ":" + getDeviceId(context)

                val digest = MessageDigest.getInstance("SHA-256")
                val rawHash = digest.digest(input.toByteArray(Charsets.UTF_8))
                val hexChars = "0123456789abcdef".toCharArray()
                val hex = StringBuilder(2 * rawHash.size)

                for (byte in rawHash) {
                    // Masking to 0..255 keeps negative bytes from indexing out of range, and the
                    // high nibble is written first, so byte 0xA3 becomes "a3".
                    val octet = byte.toInt() and 0xFF
                    hex.append(hexChars[octet shr 4])
                    hex.append(hexChars[octet and 0x0F])
                }

                return hex.toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return ""
        }

        fun getAppVersionName(context: Context): String {
            var versionName = ""
            try {
                versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return versionName
        }

        @SuppressLint("MissingPermission")
        @JvmStatic
        fun getDeviceId(context: Context): String {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Falls back to the build serial when the telephony id is null.
            return telephonyManager.deviceId ?: Build.SERIAL
        }

        /**
         * Returns the integer version code as a decimal string, or an empty string if the package
         * lookup fails.
         */
        fun getAppVersionCode(context: Context): String {
            var versionCode = ""
            try {
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                versionCode = info.versionCode.toString()
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return versionCode
        }

        /**
         * Keeps only accounts whose type is com.google, compared ignoring case, and whose names
         * match the platform email pattern; with no accounts the list is empty.
         */
        fun getGoogleAccountEmails(context: Context): List<String> {
            val emailPattern = Patterns.EMAIL_ADDRESS
            val accounts = AccountManager.get(context).accounts
            val possibleEmails: MutableList<String> = ArrayList()

            if (accounts != null && accounts.isNotEmpty()) {
                for (account in accounts) {
                    if ("com.google".equals(account.type, ignoreCase = true) && emailPattern.matcher(account.name).matches()) {
                        possibleEmails.add(account.name)
                    }
                }
            }

            return possibleEmails
        }

        fun getCountryIso(context: Context): String {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val countryIso = telephonyManager.networkCountryIso
            // The network country code is preferred; the SIM country code is used only when the
            // network one is empty.
            return if (countryIso.isNotEmpty()) countryIso else telephonyManager.simCountryIso
        }

        fun isKorean(context: Context): Boolean {
            // Decided by the server_lang string resource, not by the device locale.
            if ("ko" == context.getString(R.string.server_lang))
                return true
            return false
        }

        @SuppressLint("MissingPermission")
        fun getPhoneNumber(context: Context): String {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            var phoneNumber = telephonyManager.line1Number ?: ""
            // A leading +82 is replaced by 0, so "+8221234" becomes "021234"; a null line number
            // comes back as an empty string.
            if (phoneNumber.startsWith("+82"))
                phoneNumber = phoneNumber.replace("+82", "0")
            return phoneNumber
        }

        fun getServerUrl(): String {
            // The system property velrelix.server.url overrides the built-in default when set.
            return System.getProperty("velrelix.server.url", "https://admin.service.example")
        }

        fun isValidEmail(email: String): Boolean {
            val pattern = Patterns.EMAIL_ADDRESS
            // Empty input is rejected before matching the platform email pattern.
            if (email.isEmpty())
                return false
            return pattern.matcher(email).matches()
        }

        fun isGifUrl(url: String): Boolean {
            // Only the last three characters are compared, ignoring case, so "a.GIF" matches while
            // "gif" itself, being just three long, does not, nor does a URL with text after the
            // extension.
            if (url.length > 3) {
                val extent = url.substring(url.length - 3)
                if (extent.equals("gif", true))
                    return true
            }

            return false
        }

        fun parseDateTime(pDateTime: String): Date {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            try {
                // Input not matching yyyy-MM-dd HH:mm:ss yields the current time instead of an
                // error.
                return sdf.parse(pDateTime)
            } catch (e: ParseException) {
                return Date()
            }

        }

        fun formatNow(): String {
            return formatDateTime(Date())
        }

        fun formatDateTime(pDateTime: Date?): String {
            if (pDateTime == null) return ""

            // Null gives an empty string; otherwise the date with dashes and the 24-hour time with
            // colons are joined by one space.
            val strDate = formatDateWithSeparator(pDateTime, "-")
            val strHour = formatTimeWithSeparator(pDateTime, ":")

            return String.format("%s %s", strDate, strHour)
        }

        fun formatTimeWithSeparator(pTime: Date, pSeparator: String): String {
            // The separator goes between each field, so ":" gives the pattern HH:mm:ss.
            val dateFormat = String.format("HH%smm%sss", pSeparator, pSeparator)
            val f = SimpleDateFormat(dateFormat)
            return f.format(pTime)
        }

        fun formatDateWithSeparator(pTime: Date, pSeparator: String): String {
            val dateFormat = String.format("yyyy%sMM%sdd", pSeparator, pSeparator)
            val f = SimpleDateFormat(dateFormat)
            return f.format(pTime)
        }

        fun formatDateWithPattern(pTime: Date, pattern: String): String {
            val f = SimpleDateFormat(pattern)
            return f.format(pTime)
        }

        fun reformatDateTime(pDateTime: String, pSeparator: String): String {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            try {
                val date = sdf.parse(pDateTime)
                // Only the date part is returned with the given separator, so the time is dropped;
                // input that fails to parse is returned as it was.
                return formatDateWithSeparator(date, pSeparator)
            } catch (e: ParseException) {
                return pDateTime
            }

        }

        fun formatTimeOfDay(pTime: Date): String {
            // aa is the AM/PM marker and hh a 12-hour clock, both from the default locale.
            val sdf = SimpleDateFormat("aa hh:mm")
            return sdf.format(pTime)
        }

        fun formatDateWithWeekday(pTime: Date): String {
            val cal = Calendar.getInstance()
            cal.time = pTime

            // Maps the calendar weekday to a one-character Korean day name, then appends the
            // weekday suffix after the year-month-day text.
            val weekday = cal.get(Calendar.DAY_OF_WEEK)

            var weekStr = ""
            when (weekday) {
                Calendar.SUNDAY -> weekStr = "일"
                Calendar.MONDAY -> weekStr = "월"
                Calendar.TUESDAY -> weekStr = "화"
                Calendar.WEDNESDAY -> weekStr = "수"
                Calendar.THURSDAY -> weekStr = "목"
                Calendar.FRIDAY -> weekStr = "금"
                Calendar.SATURDAY -> weekStr = "토"
            }

            weekStr += "요일"
            val format = SimpleDateFormat("yyyy년 M월 d일 ")
            return format.format(pTime) + weekStr
        }

        /**
         * Doubles the sample size while both halved dimensions divided by it still exceed the
         * request; e.g. 4000x3000 for 1000x1000 gives halves 2000 and 1500, 1500/1 > 1000 so 2,
         * then 1500/2 = 750 stops, returning 2. An image within bounds keeps 1.
         */
        private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            var inSampleSize = 1
            if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
                val halfHeight = options.outHeight / 2
                val halfWidth = options.outWidth / 2
                while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                    inSampleSize *= 2
                }
            }

            return inSampleSize
        }

        private fun rotateBitmap(bitmap: Bitmap?, degree: Int): Bitmap? {
            // A null bitmap or zero rotation is returned untouched.
            if (degree == 0 || bitmap == null) return bitmap

            val matrix = Matrix()
            matrix.setRotate(degree.toFloat(), bitmap.width.toFloat() / 2, bitmap.height.toFloat() / 2)
            try {
                val canvasBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                // The source is recycled once a separate bitmap exists, so callers must use only
                // the returned one; when memory runs out the unrotated source is returned instead.
                if (bitmap != canvasBitmap) {
                    bitmap.recycle()
                }

                return canvasBitmap
            } catch (ex: OutOfMemoryError) {
                Log.e("Util.getRotatedBitmap()", ex.localizedMessage)
                return bitmap
            }

        }

        fun loadBitmapWithOrientation(path: String, reqWidth: Int, reqHeight: Int): Bitmap {
            // First decode with inJustDecodeBounds=true to check dimensions
            val options = BitmapFactory.Options()
            // The first pass only fills in the dimensions, which the sample size calculation needs
            // before the real decode.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
            options.inJustDecodeBounds = false

            var bitmap = BitmapFactory.decodeFile(path, options)

            try {
                val exif = ExifInterface(path)

                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
                var angle = 0

                // Only the three plain rotations change the angle; mirrored or transposed
                // orientations, and any exception while reading EXIF, leave the bitmap unrotated.
                when(orientation) {
                    ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_UNDEFINED -> angle = 0
                    ExifInterface.ORIENTATION_ROTATE_90 -> angle = 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> angle = 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> angle = 270
                }

                bitmap = rotateBitmap(bitmap, angle)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return bitmap
        }

        /**
         * Scales so the longer side becomes 500 px and saves a full-quality JPEG in the temp
         * folder; e.g. 1000x400 gives 500 wide and 400*(500/1000)=200 high. Returns null for a
         * null bitmap, one already within 500x500 (nothing is written) or a failed write.
         */
        fun saveResizedBitmap(pContext: Context, pBitmap: Bitmap?): String? {
            var resultPath: String? = null
            if (pBitmap == null) return resultPath

            val maxSize = 500f
            val orgWidth = pBitmap.width
            val orgHeight = pBitmap.height

            if (orgWidth <= maxSize && orgHeight <= maxSize) return resultPath

            var resizeWidth: Int = maxSize.toInt()
            var resizeHeight: Int = maxSize.toInt()

            // Square images take the else branch, which keeps both sides at 500.
            if (orgWidth > orgHeight) {
                resizeHeight = (orgHeight * (maxSize / orgWidth)).toInt()
            } else {
                resizeWidth = (orgWidth * (maxSize / orgHeight)).toInt()
            }

            val resultBitmap = Bitmap.createScaledBitmap(pBitmap, resizeWidth, resizeHeight, true)

            val path = getTempDirectory(pContext)
            val pictureName = String.format("photo_%d.jpg", System.currentTimeMillis())
            resultPath = path + pictureName
            try {
                val file = File(resultPath)
                file.createNewFile()
                FileOutputStream(file).use { ostream ->
                    resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream)
                    ostream.flush()
                }

            } catch (e: Exception) {
                e.printStackTrace()
                resultPath = null
            }

            return resultPath
        }

        /**
         * Negative spans are clamped to zero, and the part below one second is dropped before
         * formatting.
         */
        fun formatElapsed(context: Context, pStartTime: Date, pEndTime: Date): String {
            var diff = pEndTime.time - pStartTime.time
            if (diff < 0) diff = 0

            var secs = diff / 1000

            return formatDuration(context, secs)
        }

        fun formatDuration(context: Context, pDurationSecs: Long): String {
            var secs = pDurationSecs

            val dayTime = (24 * 60 * 60 * 1000).toLong()
            val hourTime = (60 * 60 * 1000).toLong()
            val minTime = (60 * 1000).toLong()

            // Works in milliseconds, so the seconds are scaled up first to match the day, hour and
            // minute sizes above.
            secs *= 1000

            val days = secs / dayTime
            var left = secs - days * dayTime

            val hours = left / hourTime
            left -= hours * hourTime

            val mins = left / minTime
            left -= mins * minTime

            val secs2 = left / 1000

            var strDuration = ""

            // Only the largest non-zero unit is shown; e.g. 3700 secs is 3,700,000 ms, 0 days and
            // 1 hour, so the hour format gets 1 and the remaining 1 minute 40 seconds is dropped.
            // Zero reaches the seconds format, while a negative input gives an empty string.
            if (days > 0) {
                strDuration = String.format(context.resources.getString(R.string.format_day), days)
            } else if (hours > 0) {
                strDuration = String.format(context.resources.getString(R.string.format_hour), hours)
            } else if (mins > 0) {
                strDuration = String.format(context.resources.getString(R.string.format_minute), mins)
            } else if (secs2 >= 0) {
                strDuration = String.format(context.resources.getString(R.string.format_second), secs2)
            }

            return strDuration
        }

        // Great-circle distance by the spherical law of cosines, earth radius 6366 km
        private fun distanceMeters(lat0: Float, lon0: Float, lat1: Float, lon1: Float): Double {
            val degPerRad = 57.2940041824623.toFloat()
            val latRad0 = (lat0 / degPerRad).toDouble()
            val lonRad0 = (lon0 / degPerRad).toDouble()
            val latRad1 = (lat1 / degPerRad).toDouble()
            val lonRad1 = (lon1 / degPerRad).toDouble()

            // Together these terms expand cos(lat0)cos(lat1)cos(lon1-lon0) by the cosine
            // difference identity, so the sum below is the cosine of the central angle.
            val cosTerm = Math.cos(latRad0) * Math.cos(lonRad0) * Math.cos(latRad1) * Math.cos(lonRad1)
            val sinTerm = Math.cos(latRad0) * Math.sin(lonRad0) * Math.cos(latRad1) * Math.sin(lonRad1)
            val latTerm = Math.sin(latRad0) * Math.sin(latRad1)

            // The cosine-law sum can exceed 1 by rounding error for identical points; it is capped
            // at 1 so that acos gives 0 rather than NaN.
            return Math.acos(Math.min(1.0, latTerm + (cosTerm + sinTerm))) * 6366000
        }

        fun distanceKm(pMe: UserInfo, pPeer: UserInfo): Float {
            // Coordinates are narrowed to Float before the calculation, and the meter result is
            // divided by 1000 to give kilometers.
            val distance = distanceMeters(pMe.latitude.toFloat(), pMe.longitude.toFloat(), pPeer.latitude.toFloat(), pPeer.longitude.toFloat())

            return distance.toFloat() / 1000
        }
    }
}
