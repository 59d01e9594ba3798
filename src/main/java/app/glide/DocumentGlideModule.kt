/*
 * Lets Glide load a Document as a model: a loader put ahead of the others turns each document into
 * a string and hands it to the String-to-InputStream loader Glide already has. The string is the
 * local file's path when the file exists, else the document's URL; nothing is downloaded here.
 */
package app.glide

import android.content.Context
import app.files.DocumentUrls
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.module.GlideModule
import com.talrerel.quadenix.core.model.objects.server.Document
import java.io.InputStream

/**
 * Lets Glide load the catalogue's documents: from their downloaded file, else from the server.
 * Declared in the manifest.
 */
@Suppress("DEPRECATION")
class DocumentGlideModule : GlideModule {
    override fun applyOptions(context: Context, builder: GlideBuilder) {}

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // prepend, not append, so this factory is asked before any other loader registered for
        // Document.
        registry.prepend(Document::class.java, InputStream::class.java, Factory())
    }

    private class Factory : ModelLoaderFactory<Document, InputStream> {
        /**
         * The String loader is fetched when this loader is built, so paths and URLs both go
         * through Glide's usual string handling.
         */
        override fun build(factory: MultiModelLoaderFactory): ModelLoader<Document, InputStream> =
            Loader(factory.build(String::class.java, InputStream::class.java))

        override fun teardown() {}
    }

    private class Loader(private val byPath: ModelLoader<String, InputStream>) : ModelLoader<Document, InputStream> {
        override fun buildLoadData(model: Document, width: Int, height: Int, options: Options) =
            byPath.buildLoadData(DocumentUrls.filePathOrUrl(model), width, height, options)

        /**
         * Every document is accepted; whether a path or a URL is used is settled in buildLoadData.
         */
        override fun handles(model: Document) = true
    }
}
