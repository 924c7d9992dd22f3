/*
 * Searches the local network for devices by broadcasting a devconfig request over UDP from a
 * background thread and collecting the replies. start launches run on a new thread. run keeps its
 * own socket open, resends the request every five seconds, and for each reply from a new address
 * builds a DiscoveryNetworkDevice and posts it to a Handler, so the client hears of it on the
 * thread that built the browser. Failures reach the client the same way. stop sets should_quit and
 * joins the thread, which sees the flag after at most one receive timeout.
 */
package com.calrivik.loggerlink;

import android.os.Handler;
import android.os.Message;

import com.calrivik.pakbus.Packet;
import com.calrivik.pakbus.PakbusTimer;
import com.calrivik.pakbus.Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;

public class DiscoveryNetworkBrowser implements Runnable, Handler.Callback
{
	private DiscoveryNetworkBrowserClient client;
	/**
	 * Keyed by the reply's IP address string and written only by the search thread. It survives
	 * stop and restart unless start is asked to clear it, so a device already seen is not reported
	 * again.
	 */
	private HashMap<String,DiscoveryNetworkDevice> devices;
	private Handler handler;
	private Thread thread;
	/**
	 * Volatile so the search thread sees the flag that stop sets from another thread.
	 */
	volatile boolean should_quit;	

	public DiscoveryNetworkBrowser(DiscoveryNetworkBrowserClient _client)
	{
		client = _client;
		devices = new HashMap<String, DiscoveryNetworkDevice>();
		// The Handler binds to the looper of the thread that builds the browser, so both callbacks
		// run there rather than on the search thread.
		handler = new Handler(this);
	}
	
	public void start(boolean clear_existing)
	{
		// A second start while a search runs does nothing, and the map is cleared only when a new
		// thread is actually started.
		if (thread == null)
		{
			thread = new Thread( this );
			should_quit = false;
			if (clear_existing) devices.clear();
			thread.start();
		}
	}
	
	public void stop()
	{
		try 
		{
			if (thread != null)
			{
				should_quit = true;
				// Blocks the caller until run returns, usually within one 500 ms receive timeout.
				thread.join();
				thread = null;
			}
		}
		catch (Exception e) {}
	}

	@Override
	public void finalize() throws Throwable
	{
		stop();
		super.finalize();
	}

	@Override
	public void run()
	{
		DatagramSocket socket = null;
		try
		{
			// Binds local port 6785, the same default port the request is sent to; if the bind
			// fails, the outer catch reports it as a search error.
			socket = new DatagramSocket( 6785 );
			PakbusTimer timer = new PakbusTimer();
			byte receive_data[] = new byte[1024];
			DatagramPacket receive_packet = new DatagramPacket(receive_data, receive_data.length );
			// The timeout keeps receive from blocking forever, so the loop rechecks should_quit
			// and the resend timer at least twice a second.
			socket.setSoTimeout( 500 );
			socket.setBroadcast( true );
			
			long attempt = 0;
			int packets_sent = 0;
			while ( !should_quit )
			{
				// broadcast a devconfig request on the first pass and then every five seconds
				if (attempt++ == 0 || timer.elapsed() > 5000)
				{
					try 
					{
						Packet request_packet = new Packet();
						request_packet.protocol_type = 0;
						request_packet.message_type = 23;
						byte[] data = request_packet.write_devconfig_packet();
						// the broadcast goes to every device unless the system properties point it elsewhere
						InetAddress ip_address = InetAddress.getByName( System.getProperty( "loggerlink.discovery.address", "255.255.255.255" ) );
						DatagramPacket send_packet = new DatagramPacket( data, data.length, ip_address, Integer.getInteger( "loggerlink.discovery.port", 6785 ) );
						socket.send( send_packet );

						packets_sent++;
						timer.reset();
					}
					catch (Exception e)
					{
						// A failure on the very first send aborts the search through the outer
						// catch; once one request has gone out, later send failures are ignored
						// and listening continues.
						if (packets_sent == 0) throw e;
					}
				}
				
				try 
				{
					receive_packet.setData( receive_data );
					socket.receive( receive_packet );

					int sig = Utils.calc_sig(receive_packet.getData(), receive_packet.getLength() );
					// A zero signature over the whole datagram, trailing two bytes included, is
					// taken as an intact frame; frames shorter than 6 bytes or with a nonzero
					// signature are dropped.
					if (sig == 0 && receive_packet.getLength() >= 6)
					{
						Packet packet = new Packet();
						// The length leaves out the last two bytes, which hold the signature
						// checked above.
						packet.read_devconfig_packet( receive_packet.getData(), receive_packet.getLength() - 2);
						// Only message type 151 becomes a device; any other type is ignored.
						if (packet.message_type == 151)
						{
							try
							{
								DiscoveryNetworkDevice network_device = new DiscoveryNetworkDevice( packet, receive_packet.getAddress().getHostAddress() );
								if (!devices.containsKey( network_device.ip_address ))
								{
									devices.put( network_device.ip_address, network_device );
									// Message 314 carries the new device to handleMessage on the
									// handler's thread.
									handler.sendMessage( Message.obtain( handler, 314, network_device ) );
								}
							}
							catch (Exception e) {} // a reply that can't be read is skipped, the search goes on
						}
					}
				}
				catch (SocketTimeoutException e) {}
			}

			socket.close();
		}
		catch (Exception e)
		{
			// Message 315 carries the exception text to the client; the socket is still closed in
			// finally.
			handler.sendMessage( Message.obtain( handler, 315, e.getMessage() ) );

			int error_id = R.string.code_error;
			Station.getInstance().writeExceptionToLog( this, error_id, e);
		}
		finally
		{
			if (socket != null) socket.close();
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		boolean handled = true;
		switch ( msg.what )
		{
			// device discovered
			case 314:
			{
				// With no client to notify, the search is stopped.
				if (client != null)
					client.on_discovery_device(this, (DiscoveryNetworkDevice)msg.obj );
				else
					stop();
			}
			break;
				
			// search failed
			case 315:
			{
				if (client != null)
					client.on_error(this, (String)msg.obj );
			}
			break;
			
			default:
			{
				handled = false;
			}
			break;
		}
		return handled;
	}
}
