/*
 * STAND-IN for the device drivers (ipc, lon1, zwave1, zigbee), which are outside this project
 * and need hardware. A client of type driver under the name it is given, connected through the
 * project's own client pipe (PipeFactory.createClientPipe: core.pipe.type socket or http, with
 * core.xsp.port or core.pipe.url). It keeps a few devices in memory ("ipc*": a camera, others: a
 * switch and a dimmer) and answers:
 *   get (all devices, or one; with "where" those the expression selects, each changed by the
 *   nested sets), <object>.set (any attributes, e.g. state or the camera's
 *   http_auth_name/http_auth_password; broadcast as "is"), _status.get (home_id),
 *   _config.get/_config.set (pan_id, node_id, channel, inactive_poll_count),
 *   _mode.get, and the mode commands add, remove, rediscover, learn, reset, form, permit and
 *   leave: the driver broadcasts _mode (mode=<command>), and after driver.mode.millis (3000) it
 *   finishes (add and permit add a switch, broadcast is_new; remove and leave delete the last
 *   device but one, is_deleted) and broadcasts _mode mode=control; control (cancel) ends a mode at
 *   once; nodeinfo is answered with _mode; mfgtest (the driver's self-test) with result="success";
 *   any other method gets an error reply.
 * Start: stubs/driver/start-driver.sh NAME [socket|http]
 */
package com.quanetra.stubs.driver;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.CoreClient;
import com.quanetra.commons.CoreService;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FcmlExecutor;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ObjectId;
import com.quanetra.commons.ThreadUtils;
import com.quanetra.commons.XmlNode;
import com.quanetra.core.PipeFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class Driver extends CoreClient
{
	private static final List MODES = Arrays.asList(new String[] { "add", "remove", "rediscover", "learn", "reset", "form", "permit", "leave" });

	private final String name;
	private final ClientId me;
	private final LinkedHashMap devices = new LinkedHashMap();
	private final FluidObject status, config, mode;
	private final long modeMillis = Long.getLong("driver.mode.millis", 3000).longValue();
	private long modeEnd;
	private int added;

	public Driver(String name)
	{
		this.name = name;
		me = new ClientId(null, name);
		if (name.startsWith("ipc"))
		{
			device("cam1", "camera", new String[] { "name", "Front door", "ip_address", "127.0.0.1" });
		}
		else
		{
			device("switch1", "switch", new String[] { "name", "Lamp", "state", "off" });
			device("dimmer1", "dimmer", new String[] { "name", "Dimmer", "state", "off", "brightness", "0" });
		}
		status = node("_status", "is", new String[] { "home_id", "00c0ffee" });
		config = node("_config", "is", new String[] { "pan_id", "1a2b", "node_id", "0000", "channel", "15", "inactive_poll_count", "3" });
		mode = node("_mode", "is", new String[] { "mode", "control" });
	}

	private FluidObject node(String object, String method, String[] attributes)
	{
		FluidObject fo = new FluidObject(new MethodId(new ObjectId(me, object), method));
		for (int i = 0; i < attributes.length; i += 2)
			fo.putAttribute(attributes[i], attributes[i + 1]);
		return fo;
	}

	private FluidObject device(String object, String type, String[] attributes)
	{
		FluidObject fo = node(object, FcmlExecutor.IS_ALL, attributes);
		fo.putAttribute("type", type);
		fo.putAttribute("active", "true");
		devices.put(object, fo);
		return fo;
	}

	public String getServiceName()
	{
		return name;
	}

	public String getServiceType()
	{
		return CoreService.Type.DRIVER.toString();
	}

	public void run()
	{
		startReceiving();
	}

	public void handleMessage(Message msg) throws IOException
	{
		Executor executor = new Executor(msg);
		executor.process(me);
		send(executor.getResponse());
		send(executor.getBroadcastResponse());
	}

	private void send(Fcml fcml)
	{
		if (fcml != null)
			pipe.sendMessage(fcml);
	}

	private void broadcast(FluidObject fo, String method)
	{
		Fcml fcml = new Fcml(me);
		fcml.addChild(fo.clone(method));
		pipe.sendMessage(fcml);
	}

	/** Ends a running mode once its time is up; the http pipe does not wait for messages. */
	public void update()
	{
		if (modeEnd != 0 && System.currentTimeMillis() > modeEnd)
		{
			String m = mode.getAttributeValue("mode");
			if (m.equals("add") || m.equals("permit"))
				broadcast(device("switch" + (2 + added++), "switch", new String[] { "name", "Lamp " + added, "state", "off" }), "is_new");
			else if ((m.equals("remove") || m.equals("leave")) && devices.size() > 1)
				broadcast((FluidObject) devices.remove(new ArrayList(devices.keySet()).get(devices.size() - 1)), "is_deleted");
			setMode("control", "done");
		}
		ThreadUtils.sleep(20);
	}

	private void setMode(String m, String text)
	{
		mode.putAttribute("mode", m);
		mode.putAttribute("status", text);
		modeEnd = m.equals("control") ? 0 : System.currentTimeMillis() + modeMillis;
		broadcast(mode, "is");
	}

	private class Executor extends FcmlExecutor
	{
		Executor(Message msg) throws IOException
		{
			super(msg);
		}

		protected boolean handleGet(ClientId from, FluidObject getNode)
		{
			String object = getNode.getId().getObject();
			if (object == null || devices.containsKey(object))
			{
				Collection selected = object == null ? devices.values() : Arrays.asList(new Object[] { devices.get(object) });
				try
				{
					if (getNode.getAttributeValue(WHERE) != null)
						selected = query(getNode.getAttributeValue(WHERE), from, selected);
				}
				catch (IOException e)
				{
					addErrorToResponse(me, 1, getNode);
					return true;
				}
				Iterator i = selected.iterator();
				while (i.hasNext())
				{
					FluidObject device = (FluidObject) i.next();
					for (Iterator s = getNode.getChildren().iterator(); s.hasNext();)
					{
						XmlNode set = (XmlNode) s.next();
						if (SET.equals(set.getName()))
							set(device, set);
					}
					addToResponse(from, device);
				}
				return true;
			}
			if (object.equals("_mode"))
			{
				addToResponse(from, mode);
				return true;
			}
			return super.handleGet(from, getNode);
		}

		protected FluidObject getStatusNode(ClientId id)
		{
			FluidObject node = super.getStatusNode(id);
			node.putAttribute("home_id", status.getAttributeValue("home_id"));
			return node;
		}

		protected FluidObject getConfigNode(ClientId id)
		{
			FluidObject node = super.getConfigNode(id);
			String[] names = config.getAttributeNames();
			for (int i = 0; i < names.length; i++)
				node.putAttribute(names[i], config.getAttributeValue(names[i]));
			return node;
		}

		protected void handleSet(FluidObject setNode)
		{
			String object = setNode.getId().getObject();
			FluidObject target = "_config".equals(object) ? config : (FluidObject) devices.get(object);
			if (target == null)
			{
				addErrorToResponse(me, 1, setNode);
				return;
			}
			set(target, setNode);
		}

		private void set(FluidObject target, XmlNode setNode)
		{
			target.getChangedObject();
			String[] names = setNode.getAttributeNames();
			for (int i = 0; i < names.length; i++)
				target.putAttribute(names[i], setNode.getAttributeValue(names[i]));
			FluidObject changed = target.getChangedObject();
			if (changed != null)
				addToBroadcast(me, IS, changed);
		}

		protected boolean handleCustom(FluidObject node)
		{
			String method = node.getId().getMethod();
			if (MODES.contains(method))
				setMode(method, "started");
			else if (method.equals("control"))
				setMode("control", "cancelled");
			else if (method.equals("mfgtest"))
			{
				addToResponse(me, node("mfgtest", "is", new String[] { "result", "success" }));
				return true;
			}
			else if (!method.equals("nodeinfo"))
			{
				addErrorToResponse(me, 6, node);
				return true;
			}
			addToResponse(me, mode);
			return true;
		}
	}

	/** Connects the driver NAME (args[0]) through PipeFactory.createClientPipe and runs it. */
	public static void main(String[] args)
	{
		Driver driver = new Driver(args[0]);
		ClientPipe pipe = PipeFactory.createClientPipe(driver.getServiceType(), args[0]);
		pipe.setReceiveTimeout(200);
		driver.connect(pipe);
		System.out.println("Driver stand-in " + args[0] + " connected as " + pipe.getId());
		driver.run();
	}
}
