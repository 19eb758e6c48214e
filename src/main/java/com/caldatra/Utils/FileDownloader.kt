/*
 * Streams the body of an HTTP URL into the given File through a 1 MiB buffer, replacing any
 * earlier contents of that file. Errors are printed and swallowed, so the caller gets neither a
 * result nor an exception to tell whether the file was written.
 */
package com.caldatra.Utils

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

object FileDownloader {


    fun downloadFile(fileUrl: String, directory: File){
        val MEGABYTE = 1024 * 1024
        try {
            val url = URL(fileUrl)
            val urlConnection = url.openConnection() as HttpURLConnection
            try {
                urlConnection.connect()
                urlConnection.getInputStream().use { inputStream ->
                    FileOutputStream(directory).use { fileOutputStream ->
                        val totalSize = urlConnection.contentLength.toLong()
                        val buffer = ByteArray(MEGABYTE)
                        var bufferLength: Int = inputStream.read(buffer)
                        // read returns -1 at end of stream and never 0 for a non-empty buffer, so
                        // the loop ends only when the data runs out; a 2.5 MiB body takes at least
                        // three reads.
                        while (bufferLength > 0) {
                            fileOutputStream.write(buffer, 0, bufferLength)
                            bufferLength = inputStream.read(buffer)
                        }
                        fileOutputStream.close()
                    }
                }
            } finally {
                // Runs whether the copy succeeded or threw, so the connection is released before
                // the outer catches print the error.
                urlConnection.disconnect()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace();
        } catch (e: MalformedURLException) {
            e.printStackTrace();
        } catch (e: IOException) {
            e.printStackTrace();
        }
    }

}
