// Stand-in for the update server (UpdateService's versionUrl, https://downloads.example/ast/last_ver.txt, cannot be
// had here): a small HTTP server on 127.0.0.1 that serves the files of one folder, e.g. last_ver.txt holding
// "<versionCode>-<apk url>" and the apk it names. By hand: java stubs/UpdateServer.java <folder> [port]
package grem.asmarttool.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer
{
	/** Serves GET /<name> as the file <name> of dir (404 when there is none); port 0 takes a free port. */
	public static HttpServer start(File dir, int port) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			File f = new File(dir, ex.getRequestURI().getPath().substring(1));
			boolean found = f.isFile() && f.getParentFile().equals(dir);
			byte[] body = found ? Files.readAllBytes(f.toPath()) : new byte[0];
			ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try(OutputStream out = ex.getResponseBody()){ out.write(body); }
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		HttpServer server = start(new File(args[0]).getCanonicalFile(), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("serving " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
