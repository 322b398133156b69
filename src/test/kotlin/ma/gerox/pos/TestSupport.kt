package ma.gerox.pos

import android.content.Context
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

/** Stands in for WorkManager's start-up initializer, which Robolectric does not run. */
fun useTestWorkManager(context: Context) {
    val executor = SynchronousExecutor()
    val configuration = Configuration.Builder().setExecutor(executor).setTaskExecutor(executor).build()
    WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(executor), true))
}

/**
 * The update server for tests: an HTTPS server on this machine with a certificate for
 * updates.example, reached through a local CONNECT proxy that the JVM's https.proxyHost setting
 * points at (the build points it at a closed port, so that outside this server nothing answers). [routes] maps a path to the bytes served, a missing path answers 404.
 */
class UpdateServer : AutoCloseable {
    val routes = mutableMapOf<String, ByteArray>()
    private val password = "changeit".toCharArray()
    private val tls = SSLContext.getInstance("TLS").apply {
        val keys = KeyStore.getInstance("PKCS12").apply { load(UpdateServer::class.java.getResourceAsStream("/updates.p12"), password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
        init(keyManagers.keyManagers, trustManagers.trustManagers, null)
    }
    private val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        createContext("/") { exchange ->
            val body = routes[exchange.requestURI.path]
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else body.size.toLong())
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    private val proxy = ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())
    private val previousPort = System.getProperty("https.proxyPort")

    init {
        thread(isDaemon = true) {
            while (!proxy.isClosed) {
                val client = try { proxy.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) { tunnel(client) }
            }
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", proxy.localPort.toString())
    }

    /** Reads the CONNECT request, then relays bytes both ways to the HTTPS server. */
    private fun tunnel(client: Socket) = client.use {
        val input = client.getInputStream()
        var last = 0
        while (last != 0x0d0a0d0a) last = (last shl 8) or (input.read().takeIf { it >= 0 } ?: return)
        Socket("127.0.0.1", https.address.port).use { server ->
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            val up = thread(isDaemon = true) { runCatching { input.copyTo(server.getOutputStream()) } }
            runCatching { server.getInputStream().copyTo(client.getOutputStream()) }
            up.join(1000)
        }
    }

    override fun close() {
        // Back to the build's setting: a closed port on this machine, so the server is unreachable.
        System.setProperty("https.proxyPort", previousPort)
        proxy.close()
        https.stop(0)
    }
}
