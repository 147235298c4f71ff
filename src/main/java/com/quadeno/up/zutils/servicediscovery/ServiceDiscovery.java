/*
 * Connects one shared static ZooKeeper client and publishes service instances under a category and
 * type path. initialize must succeed first: it blocks until the session watcher reports
 * SyncConnected, then adds digest credentials and sets the flag that registerService checks.
 * registerService serializes the instance with Thrift and stores it as an ephemeral sequential
 * node, which vanishes when the session ends.
 */
package com.quadeno.up.zutils.servicediscovery;

import com.quadeno.up.zutils.configuration.ConfigFactory;
import com.quadeno.up.zutils.configuration.types.TServiceInstance;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.thrift.TSerializer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

public class ServiceDiscovery
{
	/**
	 * Shared by both methods and replaced on each call to initialize.
	 */
	private static ZooKeeper zk;
	private static Logger logger ;
	private static boolean initialized=false;
	
	public static void initialize(String zkHost,String auth) throws Exception
	{
		logger = Logger.getLogger(ServiceDiscovery.class);
		try
		{
			// A count of one lets the first SyncConnected event release the await; later events
			// change nothing.
			final CountDownLatch cdl = new CountDownLatch(1);
			zk = new ZooKeeper(zkHost, ConfigFactory.ZK_CONNECT_TIMEOUT, new Watcher()
			{
				@Override
				public void process(WatchedEvent event) {
					// release the waiting initializer once the session is connected
					if (event.getState() == Watcher.Event.KeeperState.SyncConnected)
						cdl.countDown();
				}								
			});
			// Waits at most 3000 ms for the watcher to see SyncConnected; on timeout the client
			// is closed and initialized remains false.
			if(!cdl.await(ConfigFactory.ZK_CONNECT_TIMEOUT,TimeUnit.MILLISECONDS))
			{
				logger.error("Connection to ZooKeeper timed out.");
				zk.close();
				throw new Exception("Connection to ZooKeeper timed out.");
			}
			zk.addAuthInfo("digest",auth.getBytes());
			initialized=true;
		} 
		catch (IOException ex)
		{
			logger.error("Error connect to ZooKeeper.", ex);
			throw ex;
		}
		catch (InterruptedException ex)
		{
			// Closes the client created above when the wait is interrupted, then rethrows.
			zk.close();
			throw ex;
		}		
	}
	
	public static void registerService(TServiceInstance instance) throws Exception
	{
		if(!initialized)
			throw new Exception("Service discovery configuration is not initialized.");		
		TSerializer serializer= new TSerializer();
		// For category "a" and type "b", the node goes under /services/a/b, named "instance" plus
		// a ZooKeeper-assigned sequence number; create throws if those parents do not exist.
		zk.create("/services/" + instance.category + "/" +instance.type+"/instance", serializer.serialize(instance), ZooDefs.Ids.READ_ACL_UNSAFE ,CreateMode.EPHEMERAL_SEQUENTIAL);
	}
}
