/*
 * Carries out the SDK's file work on Android: clearing cache directories, deleting paths,
 * downloading URLs to files and resolving public external directories. A download starts in
 * download, which chooses GET or HEAD and checks the response, then passes to getContentAndCopyIt,
 * which streams the body to disk. Failures come back as HttpErrorException or DiskFullException.
 * Deletion runs rm through a shell and falls back to the base class delete when running it throws.
 * The companion object holds the directory helpers.
 */
package app.sdk.core.impl

import android.annotation.SuppressLint
import android.content.Context
import android.os.Environment
import android.util.Log
import app.errors.DiskFullException
import app.errors.HttpErrorException
import app.files.FileProviderImpl
import app.files.urlFor
import app.wrap.Receiver
import com.google.android.gms.internal.measurement.AppHelpers
import com.google.common.base.Optional
import com.google.common.collect.Sets
import com.google.common.io.ByteStreams
import com.talrerel.quadenix.android.TalrerelApplication
import com.talrerel.quadenix.core.controller.reporting.CrashReport
import com.talrerel.quadenix.core.model.application.Model
import com.talrerel.quadenix.core.model.configuration.ModelConfiguration
import com.talrerel.quadenix.core.model.enums.application.ExternalDirectoryType
import mobile.config.DebugFlags
import okhttp3.Request
import okhttp3.Response
import sdk.R
import sdk.Sdk
import sdk.debug.DebugHolder
import sdk.network.client.HttpClients
import sdk.strings.StringsHolder
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * The base class is built on the internal files directory, which is created first if it does not
 * exist yet.
 */
internal open class SdkFileImpl(
        private val context: Context
) : FileProviderImpl(internalFilesDir(context).also { if (!it.exists()) it.mkdirs() }) {

    // Passes the internal cache directory path to Model.files().delete, and the external cache
    // path as well when Android returns one rather than null.
    override fun clearFileCache() {
        Model.files().delete(context.cacheDir.absolutePath)
        context.externalCacheDir?.let { externalCacheDir ->
            Model.files().delete(externalCacheDir.absolutePath)
        }
    }

    @SuppressLint("CheckResult")
    override fun delete(file: String) {
        // A path that does not exist is skipped without any report.
        val f = File(file)
        if (f.exists()) {
            val rt = Runtime.getRuntime()
            try {
                // The path goes in as a separate argument that the script reads as $1 ("--" fills
                // $0), so the shell never parses it as code and spaces or quotes in the name
                // survive.
                val process = rt.exec(arrayOf("sh", "-c", "rm -r \"\$1\"", "--", file))
                // Both output pipes are drained on their own threads, so the child cannot stall on
                // a full pipe buffer while waitFor blocks.
                val error = StreamGobbler(process.errorStream)
				error.start()
                val output = StreamGobbler(process.inputStream)
				output.start()
                process.waitFor()
            } catch (e: Exception) {
                // Any exception from exec, the readers or an interrupted wait is reported, and
                // then the base class delete is tried instead.
                CrashReport.report(e).event.send()
                super.delete(file)
            }
        }
    }

    // Reads lines until end of stream and discards them; its only job is to keep the pipe emptied.
    class StreamGobbler(private val stream: InputStream) : Thread() {
        override fun run() {
            try {
                val reader = InputStreamReader(stream)
                val bufferedReader = BufferedReader(reader)
                while (true) if (bufferedReader.readLine() == null) break
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    // Blocks the calling thread on the request; on success a GET writes the body to
    // absoluteFilePath and a HEAD only closes the response, while any other outcome throws
    // HttpErrorException after the old file has already been removed.
    override fun download(documentId: Optional<Long>, url: String, absoluteFilePath: String) {
        val parsedUrl = URL(url)
        val targetFile = File(absoluteFilePath)

        if (Sdk.isDebug) {
            Log.d("FileProvider", "Will download $parsedUrl on thread ${Thread.currentThread().id}")
        }

        // Clear existing file.
        targetFile.delete()

        val request = Request.Builder().url(parsedUrl)

        val enableDebugDownload = ModelConfiguration.enableDebugDownload

        // GET is the default; HEAD is possible only when customDebug is set and DebugFlags is
        // enabled, following downloadOptions() or, when that yields null, the inverse of
        // headRequestsOnly. Example: headRequestsOnly true with no download options gives false,
        // so HEAD is sent.
        val shouldUseGetRequest = if (DebugHolder.customDebug != null) {
            if (DebugFlags.enabled) {
                TalrerelApplication.downloadOptions()?.shouldDownloadContent() ?: !DebugFlags.headRequestsOnly
            } else true
        } else true

        if (!shouldUseGetRequest) {
            request.head()
        }

        val response = HttpClients.get().newCall(request.build()).execute()
        // Equivalent to success && (!enableDebugDownload || url has no "/cache/"): with debug
        // download on, even a 200 for a /cache/ URL goes to the error branch.
        if (
                enableDebugDownload
                        .and(response.isSuccessful)
                        .and(!url.contains("/cache/")) or
                enableDebugDownload
                        .not()
                        .and(
                                response.isSuccessful
                        )
        ) {
            if (shouldUseGetRequest) {
                getContentAndCopyIt(targetFile, response, parsedUrl)
            } else {
                // HEAD request only: no content to download
                response.close()
            }
        } else {
            /*
             * Pour comprendre l'erreur, on a besoin d'avoir des informations supplémentaires :
             * - L'URL (que l'on va appeler pour afficher le document)
             * - L'ID du document en cause
             *
             * On essaie donc de récupérer le document si on a son ID.
             */

            var errorCode = response.code
            // That forced failure is reported as 404 instead of the real status code.
            if (enableDebugDownload && url.contains("/cache/")) {
                errorCode = HttpURLConnection.HTTP_NOT_FOUND
            }

            val message = StringBuilder(50).apply {
                append("Http error $errorCode. Cannot download file : $parsedUrl")

                // The document URL is appended only when an ID was given and the lookup finds at
                // least one document; the first match is used.
                if (documentId.isPresent) {
                    val documents = Receiver.appContext()
                            .documentsFor(Sets.newHashSet(documentId.get()))

                    if (documents.isNotEmpty()) {
                        append('\n')
                        append(documents[0].urlFor())
                    }
                }
            }.toString()

            // The response is closed before throwing so its connection is released.
            response.close()
            throw HttpErrorException(errorCode, message)
        }
    }

    // Returns the path of the chosen public directory, creating it when missing; an unsupported
    // type or a failed mkdirs throws IllegalArgumentException. Example: DOWNLOADS gives Downloads
    // plus the subfolder, DOWNLOADS_GENERAL the Downloads folder itself.
    override fun externalDirectoryFor(directoryType: ExternalDirectoryType): String =
            when (directoryType) {
                ExternalDirectoryType.SCREENSHOTS ->
                    screenshotsDir(context)
                ExternalDirectoryType.DOWNLOADS ->
                    downloadsDir(context, true)
                ExternalDirectoryType.DOWNLOADS_GENERAL ->
                    downloadsDir(context, false)
                else -> {
                    val errorMessage = "Unsuported directory type : $directoryType"
                    throw IllegalArgumentException(errorMessage)
                }
            }.also {
                if (!it.exists() && !it.mkdirs()) {
                    throw IllegalArgumentException("Cannot create external directory : ${it.absolutePath}")
                }
            }.absolutePath

    // On any copy failure the partial file is deleted; an IOException whose message contains
    // ENOSPC becomes DiskFullException, and other exceptions are rethrown unchanged. The finally
    // block closes both streams and the body in every case.
    private fun getContentAndCopyIt(file: File, response: Response, url: URL) {
        val fos = BufferedOutputStream(FileOutputStream(file))
        val inputStream = BufferedInputStream(response.body!!.byteStream())
        try {
            ByteStreams.copy(inputStream, fos)
            fos.flush()

            if (Sdk.isDebug) {
                Log.d("FileProvider", "Successfuly downloaded $url on thread ${Thread.currentThread().id}")
            }

        } catch (t: Exception) {
            file.delete()
            if (t is IOException && t.message?.contains("ENOSPC") == true) {
                throw DiskFullException(t)
            } else {
                throw t
            }
        } finally {
            fos.close()
            inputStream.close()
            response.body!!.close()
        }
    }

    companion object {

        fun internalFilesDir(context: Context): File = context.filesDir

        /**
         * Null when shared storage is not currently available.
         */
        fun externalFilesDir(context: Context): File? = context.getExternalFilesDir(null)

        /** The catalogue cache database. */
        fun cacheFile(context: Context): File = context.getDatabasePath("catalog_cache.db")

        /** Where versions before 119 kept the catalogue cache: shared storage, null when unavailable. */
        fun legacyCacheFile(context: Context): File? = externalFilesDir(context)?.let { File(it, "catalog_cache.db") }

        /**
         * The subfolder name is passed through AppHelpers.safeFileName before it is joined to the
         * public Pictures directory.
         */
        fun screenshotsDir(context: Context): File =
                File(
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES
                        ),
                        AppHelpers.safeFileName(subfolderName(context))
                )

        fun downloadsDir(
                context: Context,
                useSubfolder: Boolean
        ): File {
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

            return if (useSubfolder) {
                File(downloadsDir, AppHelpers.safeFileName(subfolderName(context)))
            } else {
                downloadsDir
            }
        }

        /**
         * With customStrings set, AppHelpers.text is tried first and the resource string is used when it
         * returns null.
         */
        private fun subfolderName(context: Context): String =
                if (StringsHolder.customStrings != null) {
                    AppHelpers.text(context, R.string.subfolder) ?: context.getString(R.string.subfolder)
                } else {
                    context.getString(R.string.subfolder)
                }
    }
}
