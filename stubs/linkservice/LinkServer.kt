// Stand-in for the link service, which can't be had here: a small HTTP server on this machine over a
// directory of video folders. A folder <id> holds video-<quality>.* (streams without audio),
// av-<quality>.* (streams with audio), audio-<language>-<bitrate>.* (audio tracks) and may hold
// thumb.png and info.properties (title, artist).
//   GET /video?url=<page url>  the video of the folder that the URL's last path segment names, as
//                              JSON (id, title, artist, thumb, na, wa, audios); 404 when there is none
//   GET|HEAD /media/<id>/<file>  the file, with its Content-Length
// Run: java -cp <classpath> linkservice.LinkServerKt <directory> [port, 8077 by default]
package linkservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.Properties

class LinkServer(private val root: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val url get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/video") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val id = URI(query["url"].orEmpty()).path.orEmpty().trimEnd('/').substringAfterLast('/')
            val folder = File(root, id)
            if (id.isEmpty() || !folder.isDirectory) return@createContext exchange.send(404, ByteArray(0))
            val base = "http://${exchange.requestHeaders.getFirst("Host")}/media/$id/"
            val files = folder.listFiles()!!.sortedBy { it.name }
            fun streams(prefix: String) = JSONArray(files.filter { it.name.startsWith(prefix) }.map {
                JSONObject().put("quality", it.nameWithoutExtension.removePrefix(prefix)).put("link", base + it.name)
            })
            val audios = files.filter { it.name.startsWith("audio-") }.map {
                val (_, language, bitrate) = it.nameWithoutExtension.split("-")
                JSONObject().put("locale", language).put("averageBitrate", bitrate.toInt()).put("link", base + it.name)
            }
            val info = Properties()
            File(folder, "info.properties").takeIf { it.exists() }?.reader()?.use(info::load)
            val json = JSONObject()
                .put("id", id)
                .put("title", info.getProperty("title", id))
                .put("artist", info.getProperty("artist", ""))
                .put("thumb", if (File(folder, "thumb.png").exists()) base + "thumb.png" else "")
                .put("na", streams("video-"))
                .put("wa", streams("av-"))
                .put("audios", JSONArray(audios))
            exchange.send(200, json.toString().toByteArray())
        }
        server.createContext("/media/") { exchange ->
            val file = File(root, exchange.requestURI.path.removePrefix("/media/"))
            if (!file.isFile) return@createContext exchange.send(404, ByteArray(0))
            if (exchange.requestMethod == "HEAD") {
                exchange.responseHeaders.set("Content-Length", file.length().toString())
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
            } else {
                exchange.send(200, file.readBytes())
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun HttpExchange.send(code: Int, body: ByteArray) {
        sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.use { it.write(body) }
    }
}

fun main(args: Array<String>) {
    println("link service at " + LinkServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 8077).url)
}
