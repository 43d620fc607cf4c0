/*
 * Stand-in for the song server that applet mode posts to (its data.jsp), which can't be had here.
 * Start: java stubs/SongServer.java PORT; it listens on 127.0.0.1 at PORT. A POST of data=<hex>
 * is kept under a new id, which is the last line of the answer; a GET of data.jsp?file=<id>
 * answers with the text that was posted under that id.
 */
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

public class SongServer
{
	public static void main(String[] args) throws IOException
	{
		List<String> songs=new ArrayList<String>();
		HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",Integer.parseInt(args[0])),0);
		server.createContext("/data.jsp",exchange->{
			String answer;
			synchronized(songs)
			{
				if(exchange.getRequestMethod().equals("POST"))
				{
					String form=new String(exchange.getRequestBody().readAllBytes(),StandardCharsets.UTF_8);
					songs.add(URLDecoder.decode(form.substring(form.indexOf("data=")+5),StandardCharsets.UTF_8));
					answer="Saved as\n"+(songs.size()-1)+"\n";
				}
				else
				{
					String query=exchange.getRequestURI().getQuery();
					answer=songs.get(Integer.parseInt(query.substring(query.indexOf("file=")+5)));
				}
			}
			byte[] bytes=answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200,bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.out.println("Song server: http://127.0.0.1:"+args[0]+"/data.jsp");
	}
}
