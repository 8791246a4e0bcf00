/*
 * Maps each billing channel to the fully qualified class name of its client implementation and to
 * a display name. A client's channel is found by comparing its canonical class name with each
 * constant's class name. A channel's client is built by loading that class and calling its
 * constructor by reflection. Lookups fall back to CHANNEL_UNKNOWN for an unmatched client and to
 * CHANNEL_NONE for an out-of-range ordinal. Every constant leaves channelConfigMethod null, so
 * getBillingClientConfigMethod throws NullPointerException for each of them.
 */
package com.garsazo.billingmanager;

import android.content.Context;
import android.os.Handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public enum AMABillingChannel {
	/**
	 * CHANNEL_NONE has no body, so all three fields stay null; getChannel skips it because its
	 * class name is null, and it is only returned by valueOf for an out-of-range ordinal.
	 */
	CHANNEL_NONE,
	CHANNEL_GOOGLE {
		{
			channelClassName = "com.garsazo.billing.google.GoogleClient";
			channelConfigMethod = null;
			channelName	= "Google Checkout";
		}
	},
	CHANNEL_WILDTANGENT {
		{
			channelClassName = "com.garsazo.billing.wildtangent.WildTangentClient";
			channelConfigMethod = null;
			channelName	= "WildTangent";
		}
	},
	CHANNEL_AMAZON {
		{
			channelClassName = "com.garsazo.billing.amazon.AmazonClient"; 
			channelConfigMethod = null;
			channelName	= "Amazon";
		}
	},	
	CHANNEL_ORANGE {
		{
			channelClassName = "com.garsazo.billing.orange.OrangeClient";
			channelConfigMethod = null;
			channelName	= "Orange";
		}
	},
	CHANNEL_SAMSUNG {
		{
			channelClassName = "com.garsazo.billing.samsung.SamsungClient";
			channelConfigMethod = null;
			channelName	= "Samsung";
		}
	},
	CHANNEL_SFR {
		{
			channelClassName = "com.garsazo.billing.sfr.SFRClient";
			channelConfigMethod = null;
			channelName	= "SFR";
		}
	},	
	CHANNEL_MOBILESTREAMS {
		{
			channelClassName = "com.garsazo.billing.mobileStreams.MobileStreamsClient";
			channelConfigMethod = null;
			channelName	= "MOBILESTREAMS";
		}
	},
	CHANNEL_KURIO {
		{
			channelClassName = "com.garsazo.billing.kurio.KurioClient";
			channelConfigMethod = null;
			channelName	= "KURIO";
		}
	},
	CHANNEL_PLAYPHONE {
		{
			channelClassName = "com.garsazo.billing.playphone.PlayPhoneClient";
			channelConfigMethod = null;
			channelName	= "PlayPhone VZW";
		}
	},
	CHANNEL_NOKIAX {
		{
			channelClassName = "com.garsazo.billing.nokia.NokiaXClient";
			channelConfigMethod = null;
			channelName	= "NokiaX";
		}
	},
	CHANNEL_GAMELOFT {
		{
			channelClassName = "com.garsazo.billing.gameloft.GameloftClient";
			channelConfigMethod = null;
			channelName	= "Gameloft";
		}
	},
	CHANNEL_UNKNOWN {
		{
			channelClassName = "unknown";
			channelConfigMethod = null;
			channelName	= "Unknown";
		}
	};

	/**
	 * Each constant's initializer block runs after these field initializers, so the values it
	 * assigns replace these nulls.
	 */
	protected String channelClassName 	= null;
	protected String channelConfigMethod		= null;
	protected String channelName				= null;

	/**
	 * @param client
	 * @return Returns one of availables BillingChannels
	 * if it is a known billing client, and CHANNEL_UNKNOWN 
	 * otherwise.
	 * 
	 */
	public static AMABillingChannel getChannel(AMABillingClient client){
		
		// Matching is exact, so a subclass of a channel client does not match; for example, only
		// com.garsazo.billing.amazon.AmazonClient itself yields CHANNEL_AMAZON, and a class with
		// no canonical name falls through to CHANNEL_UNKNOWN.
		String	clientClassName = client.getClass().getCanonicalName();
		
		for(AMABillingChannel channel: AMABillingChannel.values()){
			if (channel.channelClassName != null && channel.channelClassName.equals(clientClassName) ){
				return channel;
			}
		}
		return CHANNEL_UNKNOWN;
	}
	
	public static String getChannelName(AMABillingClient client) {
		AMABillingChannel channel = getChannel(client);
		return channel.channelName; 
	}
	
	/*
	 * Returns the channel with the given ordinal,
	 * or CHANNEL_NONE if the ordinal is out of range
	 */
	public static AMABillingChannel valueOf(int channelOrdinal){
		AMABillingChannel[] values = AMABillingChannel.values();
		// With the thirteen constants declared here, valueOf(0) gives CHANNEL_NONE, valueOf(12)
		// gives CHANNEL_UNKNOWN, and valueOf(13) or valueOf(-1) fall back to CHANNEL_NONE.
		if (channelOrdinal >= 0 && channelOrdinal <= (values.length - 1) ){
			return values[channelOrdinal];
		}
		return AMABillingChannel.CHANNEL_NONE;
	}
	
	protected AMABillingClient createBillingClientInstance(Context context, Handler handler) {
		try {
			Class<?> clientClass = getBillingClientClass();
			if (clientClass != null) {
				// Reflection returns declared constructors in no particular order, and the chosen
				// one is called with (context, handler); a constructor taking other parameters
				// raises IllegalArgumentException, which is caught below.
				Constructor<?>[] constructors = clientClass.getDeclaredConstructors();
				// Uses the first declared constructor.
				Constructor<?> constructor = constructors[0];
				// isAccessible reports the reflection access-check override flag, not whether the
				// constructor is public.
				if (constructor.isAccessible()) {
					return (AMABillingClient)constructor.newInstance(context, handler);
				} else {
					// Change visibility and invoke.
					constructor.setAccessible(true);
					AMABillingClient newInstance = (AMABillingClient)constructor.newInstance(context, handler);
					// Put back visibility.
					constructor.setAccessible(false);
					return newInstance;
				}
			} 
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// Every caught failure is printed and turned into a null result, so callers must check for
		// null.
		return null;
	}
	
	
	protected Class<?> getBillingClientClass() throws ClassNotFoundException {
		return Class.forName(channelClassName);
	}
	
	protected String getBillingClientClassName() {
		return channelClassName;
	}
	
	protected Method getBillingClientConfigMethod() 
			throws SecurityException, NoSuchMethodException, ClassNotFoundException, NullPointerException {
		
		if (channelConfigMethod != null) {
			// getMethod with no parameter types finds only a public method that takes no
			// arguments.
			return getBillingClientClass().getMethod(channelConfigMethod);
		} else {
			throw new NullPointerException ("No configuration method with name " + channelConfigMethod); 
		}
	}

}
