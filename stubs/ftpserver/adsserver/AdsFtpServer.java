/*
 * Stand-in for the banner ads' FTP server, which can't be had here: Apache FtpServer serving the
 * banner data under stubs/ftpserver/home (or another folder) on a free loopback port, to the user and password that
 * AdsBannerServices logs in with. It compiles with the tests alone, not into the app.
 */
package adsserver;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public class AdsFtpServer {
	public static final String HOME = "stubs/ftpserver/home";
	private final FtpServer server;
	private final Listener listener;

	public AdsFtpServer() throws FtpException {
		this(HOME);
	}

	public AdsFtpServer(String home) throws FtpException {
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(0);
		listener = listenerFactory.createListener();
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener);
		BaseUser user = new BaseUser();
		user.setName("FTP_USER");
		user.setPassword("FTP_PASSWORD");
		user.setHomeDirectory(home);
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
	}

	public int getPort() {
		return listener.getPort();
	}

	public void stop() {
		server.stop();
	}
}
