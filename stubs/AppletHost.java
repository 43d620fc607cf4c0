/*
 * Stand-in for the browser that hosts the applet: it makes Main with its public constructor, gives
 * it an AppletStub, puts it in a window and calls init(), as a browser does. Of the browser's
 * services only the ones the applet calls do anything: getAppletContext, and showDocument, which
 * fetches the document and prints the target and what came back; the rest answer nothing.
 * Start: java -cp target/tracker.jar -DsongServer=http://127.0.0.1:PORT/ stubs/AppletHost.java
 */
package stubs;

import game.Main;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URL;

import javax.swing.JFrame;

public class AppletHost
{
	public static void main(String[] args)
	{
		InvocationHandler browser=(proxy,method,arguments)->{
			switch(method.getName())
			{
			case "getAppletContext":
				return proxy;
			case "showDocument":
				InputStream in=((URL)arguments[0]).openStream();
				System.out.println("Document for "+(arguments.length>1?arguments[1]:"_self")+":");
				System.out.println(new String(in.readAllBytes(),"UTF-8"));
				in.close();
			}
			return null;
		};
		Main applet=new Main();
		applet.setStub((AppletStub)Proxy.newProxyInstance(AppletHost.class.getClassLoader(),new Class<?>[]{AppletStub.class,AppletContext.class},browser));
		JFrame frame=new JFrame();
		frame.add(applet);
		applet.init();
		frame.pack();
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
}
