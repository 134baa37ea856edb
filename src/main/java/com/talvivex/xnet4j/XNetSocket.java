/*
 * Client endpoint that owns one TCP socket and shares its state with four worker threads: connect,
 * read, write and handler. `open()` starts those threads, and `connect()` (re)opens the socket,
 * rotating through a configured address list. Outgoing messages are checked and routed in
 * `sendData()`, which hands them to the write thread, while the read thread moves the status to
 * logged-in. Subscription lists of titles, groups and casts are kept locally as ';'-separated
 * strings. They are updated whenever add or delete commands are sent, so `login()` can send the
 * current lists again.
 */
package com.talvivex.xnet4j;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XNetSocket {
	protected final static Logger LOGGER = LoggerFactory.getLogger(XNetSocket.class);
	
	final static int STATE_CSNULL		=0;
	final static int STATE_CSCONNECT	=1;
	final static int STATE_CSLOGIN		=2;
	final static int STATE_STOP			=3;
	final static int DEFAULT_INTERVAL = XNetConstants.DEFAULT_INTERVAL;
	
	/**
	 * Titles, groups and casts are ';'-separated lists; the setters add a trailing ';' when it is
	 * missing.
	 */
	private String titles;	
	private String groups;   
	private String casts;
	private String logicName;  
	/**
	 * One host/port entry; `setAddresses` can expand a port range into several entries.
	 */
	class Address{
		private String address;
		private int port;
	}
	/**
	 * Index of the entry the next `connect()` will use; it wraps back to 0 past the end of the
	 * list.
	 */
	private AtomicInteger currentIndex = new AtomicInteger(0);
	private List<Address> addresses=new ArrayList<Address>();
	private String ip;
	private int port;
	private XNetHandler handler;
	private List<XNetHandler> handlers;
	private int aliveInterval;
	private int onlineCheckSecond;
	private int onlineEchoSecond; 
	private String termName;
	private boolean onlineChecking;
	/**
	 * Atomic because the connect, read and write threads and callers all read and set it.
	 */
	private AtomicInteger status=new AtomicInteger(STATE_CSNULL);
	private Socket socket;
	private XNetConnectThread connThread;
	private XNetReadThread readThread;
	private XNetWriteThread writeThread;
	private XNetHandlerThread handlerThread;
	/**
	 * Set by `open()` and refreshed by the read thread on every processed message.
	 */
	private long aliveTime;
	
	private boolean tcpNoDelay=true;
	
	private String writeThreadName="";
	public void setWriteThreadName(String writeThreadName) {
		this.writeThreadName = writeThreadName;
	}
	private String readThreadName="";
	public void setReadThreadName(String readThreadName) {
		this.readThreadName = readThreadName;
	}
	private String handlerThreadName="";
	public void setHandlerThreadName(String handlerThreadName) {
		this.handlerThreadName = handlerThreadName;
	}
	
	/**
	 * Here the check and echo intervals are `DEFAULT_INTERVAL`, while the full constructor doubles
	 * them. `ip` stays null and `port` stays 0, so `connect()` throws until they are set.
	 */
	public XNetSocket()
	{
		aliveInterval=DEFAULT_INTERVAL;
		this.onlineCheckSecond=DEFAULT_INTERVAL;
		this.onlineEchoSecond=DEFAULT_INTERVAL;
		termName="";
		titles="";
		groups="";
		casts="";
		logicName="";		
		setStatus(STATE_CSNULL);
	}
	
	public String getCasts() {
		return casts;
	}

	/**
	 * An empty string leaves the current value unchanged; "a;b" is stored as "a;b;".
	 */
	public void setCasts(String casts) {
		if (casts.endsWith(";")) {
			this.casts = casts;
		} else {
			if (casts.length() > 0) {
				this.casts = casts + ";";
			}
		}
	}

	public XNetSocket(String titles,String logicName,String ip,int port,XNetHandler handler)
	{
		this(titles,logicName,ip,port,handler,DEFAULT_INTERVAL);		
	}
	
	public XNetSocket(String titles,String groups,String logicName,String ip,int port,XNetHandler handler)
	{
		this(titles,groups,logicName,ip,port,handler,DEFAULT_INTERVAL);		
	}
	
	public XNetSocket(String titles,String logicName,String ip,int port,XNetHandler handler,int aliveInterval)
	{
		this(titles, null, logicName, ip, port, handler,aliveInterval);
	}

	public XNetSocket(String titles,String groups,String logicName,String ip,int port,XNetHandler handler,int aliveInterval)
	{
		this.titles=titles;
		// A null groups value is stored as "" so `login()` and `append` can work on a string.
		this.groups=groups==null?"":groups;
		this.casts="";
		this.logicName=logicName;
		this.ip=ip;
		this.port=port;
		this.handler=handler;
		this.aliveInterval=aliveInterval; 
		this.onlineCheckSecond=DEFAULT_INTERVAL*2;
		this.onlineEchoSecond=DEFAULT_INTERVAL*2;
		this.termName="";
		LOGGER.info("xnetd version:"+XNetConstants.XNETD_VERSION);
		LOGGER.info("manifest version:"+XNetConstants.VERSION);
		LOGGER.info("modify date:"+XNetConstants.MODIFY_DATE);
		setStatus(STATE_CSNULL);
	}
	
	/**
	 * The handler thread starts first because the other threads post events through `addEvent`.
	 * All threads are constructed before the connect thread starts, since `connect()` calls
	 * `clear()` on the write and handler threads.
	 */
	public void open()
	{
		if(handler==null&&handlers==null) throw new XNetException("handler is null!");
		setStatus(STATE_CSNULL);
		handlerThread=new XNetHandlerThread(this, handlerThreadName);
		handlerThread.start();
		connThread=new XNetConnectThread(this);
		this.aliveTime=System.currentTimeMillis();
		readThread=new XNetReadThread(this, readThreadName);
		writeThread=new XNetWriteThread(this, writeThreadName);
		connThread.start();
		readThread.start();
		writeThread.start();
	}
	
	/**
	 * Polls every 100 ms with no time limit; an interrupt restores the flag and returns before
	 * login.
	 */
	public void openwait()
	{
	    open();
        while(!isLoginOK()){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }   
	}
	
	public void close()
	{
		LOGGER.info("XnetSocket closing....");
		// STOP is set first so the read loop skips further reads while the threads are being
		// halted.
		setStatus(STATE_STOP);
		connThread.halt();
		readThread.halt();
		this.writeThread.halt();
		this.handlerThread.halt();
		try {
			if(socket!=null)
			{
				socket.close();
				socket=null;
			}
		} catch (Exception e) {
			LOGGER.error("close error!",e);
		}
		LOGGER.info("XnetSocket closed!");
	}

	public void connect() throws Exception
	{
		if(socket!=null)
		{
			socket.close();
		}
		// Drops messages and events still queued from the previous connection before a new one is
		// opened.
		writeThread.clear();
		handlerThread.clear();
		Thread.sleep(100);
		setOnlineChecking(false);
		//next address.
		if(addresses.size()>0)
		{
			// With two entries A and B, successive calls use A, then B, then index 2 wraps to A.
			int index=currentIndex.getAndIncrement();
			if(index>=addresses.size()) {index=0;currentIndex.set(0);}
			Address a=addresses.get(index);
			ip=a.address;
			port=a.port;
		}
		if(ip==null) throw new XNetException("ip is null!");
		if(port==0) throw new XNetException("port is zero!");
		LOGGER.info("try connect to {}:{}.......",ip,port);
		// Blocks until connected and throws on failure, leaving the status unchanged.
		socket=new Socket(ip,port);
		socket.setTcpNoDelay(tcpNoDelay);
		setStatus(STATE_CSCONNECT);
	}
	
	public void sendData(XNetData data)
	{
		// Every command except 'D' gets the term name as source when it has none.
		if(data.getCommand()!='D'&&
				(data.getSource()==null
				||data.getSource().length()<1))
		{
			data.setSource(getTermName());
		}
		//titles, groups and casts commands.
		if((data.getCommand()=='H')
				||(data.getCommand()=='I')
				||(data.getCommand()=='R')
				||(data.getCommand()=='S'))
		{
			if(data.getDataStr()==null||data.getDataStr().length()==0) return;//数据为空，直接忽略
			if(data.getCommand()=='H')//add titles.
			{
				// `append` returns only entries not already in `titles`. For example, titles
				// "a;b;" and data "b;c;" give s = "c;", titles become "a;b;c;" and "c;\0" is sent.
				String s=append(titles,data.getDataStr());
				if(s==null) return;
				s=s.trim();
				if(s.length()==0) return;
				if(titles.endsWith(";"))
				{
					titles=titles+s;
				}
				else
				{
					titles=titles+";"+s;
				}
			    data.setData(s+'\0');
			}
			else if(data.getCommand()=='I')//delete titles.
			{
				// Removes the entries locally but sends the full requested list unchanged.
				titles=remove(titles,data.getDataStr());
				data.setData(data.getDataStr()+'\0');
			}
			else if(data.getCommand()=='R')//add marks.
			{ //gr[\0]ca[\0]
				// The payload holds groups and casts separated by NUL; `addCasts` puts a NUL
				// first, so the group part is empty.
				String s[]=split(data.getDataStr());
				if(s[0].length()>0)
				{
					s[0]=s[0].trim();
					s[0]=append(groups,s[0]);
					if(s[0]==null) return;
					if(groups.endsWith(";"))
					{
						groups=groups+s[0];
					}
					else
					{
						groups=groups+";"+s[0];
					}
				}
				if(s[1].length()>0)
				{
					s[1]=s[1].trim();
					s[1]=append(casts,s[1]);
					if(s[1]==null) return;
					if(casts.endsWith(";"))
					{
						casts=this.casts+s[1];
					}
					else
					{
						casts=casts+";"+s[1];
					}
				}
				// Nothing is sent when neither part has content.
				if(s[0].length()==0&&s[1].length()==0) return ;
				data.setData(s[0]+'\0'+s[1]+'\0');
			}//end of key.
			else if(data.getCommand()=='S')//delete marks.
			{ //gr[\0]ca[\0]
				String s[]=split(data.getDataStr());
				if(s[0].length()>0)
				{
					groups=remove(groups,s[0].trim());
				}
				if(s[1].length()>0)
				{
					casts=remove(casts,s[1].trim());
				}
				if(data.getDataStr().trim().length()==0) return;
				data.setData(data.getDataStr()+'\0');
			}//end of key.
			// Before login, these changes are only recorded locally; `login()` carries them to the
			// server.
			if(getStatus()!=STATE_CSLOGIN)
			{
				return;
			}
		}//end of title and key.
		else
		{
			// 'D' is the message `login()` builds, so it is the only one allowed before login.
			if(data.getCommand()!='D'
				&&getStatus()!=STATE_CSLOGIN)
				throw new XNetException("xnet client not logined.");
		}
		data.setPriority();
		addData(data);
	}
	
	/**
	 * Splits at the first NUL: "g;\0c;" gives ["g;", "c;"], and a string without NUL gives [s,
	 * ""].
	 */
	private String [] split(String s)
	{
		String ret[]=new String[2];
		int index=s.indexOf(0);
		if(index==0)
		{
			ret[0]=new String();
			ret[1]=s.substring(1, s.length());
		}
		else if(index>=0&&index<s.length())
		{
			ret[0]=s.substring(0, index);
			ret[1]=s.substring(index+1, s.length());
		}
		else
		{
			ret[0]=s;
			ret[1]=new String();
		}
		return ret;
	}
	
	/**
	 * Swaps the ends of the received message and sets the return code before sending it back.
	 */
	public void sendReturn(XNetData data,int retcode)
	{
		data.exchange();
		data.setRetcode(retcode);
		sendData(data);
	}
	
	public void sendReturn(XNetData data)
	{
		sendReturn(data,0);
	}
	
	public void commandBuffer(char command,String title,byte reqData[])
	{
		commandBuffer(command,title,null,reqData);
	}
	
	public void commandBuffer(char command,String title,String mark,byte reqData[])
	{
		XNetData xdata=new XNetData();
		xdata.setCommand(command);
		xdata.setTitle(title==null?"":title);
		xdata.setData(reqData);
		xdata.setMark(mark);
		sendData(xdata);
	}
	
	public void addTitles(String titles)
	{
		XNetData xdata=new XNetData();
		xdata.setCommand('H');
		if(!titles.endsWith(";"))
		{
			titles=titles+";";
		}
		xdata.setData(titles);
		sendData(xdata);
	}

	public void delTitles(String titles)
	{
		XNetData xdata=new XNetData();
		xdata.setCommand('I');
		if(!titles.endsWith(";"))
		{
			titles=titles+";";
		}
		xdata.setData(titles);
		sendData(xdata);		
	}
	
	public void addGroups(String groups)
	{
		XNetData xdata=new XNetData();
		xdata.setCommand('R');
		if(!groups.endsWith(";"))
		{
			groups=groups+";";
		}
		xdata.setData(groups);
		sendData(xdata);
	}

	public void delGroups(String groups)
	{
		XNetData xdata=new XNetData();
		xdata.setCommand('S');
		if(!groups.endsWith(";"))
		{
			groups=groups+";";
		}
		xdata.setData(groups);
		sendData(xdata);		
	}
	
	/**
	 * The leading NUL places the list in the casts part read by `split`.
	 */
	public void addCasts(String casts)
	{
		XNetData xdata=new XNetData();
		xdata.setCommand('R');
		if(!casts.endsWith(";"))
		{
			casts=casts+";";
		}
		xdata.setData('\0'+casts);
		sendData(xdata);
	}

	public void delCasts(String casts)
	{
		XNetData xdata=new XNetData();
		xdata.setCommand('S');
		if(!casts.endsWith(";"))
		{
			casts=casts+";";
		}
		xdata.setData('\0'+casts);
		sendData(xdata);		
	}
	
	/**
	 * Changes only the local list; nothing is sent. An empty string is ignored.
	 */
	public void setTitles(String titles)
	{
		if(titles.endsWith(";"))
		{
			this.titles=titles;
		}
		else
		{
			if(titles.length()>0)
				this.titles=titles+";";
		}
	}
	
	public void setGroups(String groups)
	{
		if(groups.endsWith(";"))
		{
			this.groups=groups;
		}
		else
		{
			if(groups.length()>0)
				this.groups=groups+";";
		}
	}
	
	public void setLogicName(String logicName)
	{
		this.logicName=logicName;
	}
	
	public void setAddress(String address)
	{
		this.ip=address;
	}
	
	public String getAddress()
	{
		return ip;
	}
	
	public void setIp(String ip)
	{
		this.ip=ip;
	}

	public void setPort(int port)
	{
		this.port=port;
	}

	public void setHandler(XNetHandler handler)
	{
		this.handler=handler;
	}
	
	public void setAliveInterval(int aliveInterval)
	{
		this.aliveInterval=aliveInterval;
	}
	
	public void setOnlineCheckSecond(int onlineCheckSecond) {
		// Values not above the minimum are ignored, keeping the previous interval.
		if(onlineCheckSecond>XNetConstants.MINI_CHECK_SECOND)
		{
			this.onlineCheckSecond = onlineCheckSecond;	
		}
		
	}

	public void setOnlineEchoSecond(int onlineEchoSecond) {
		if(onlineEchoSecond>XNetConstants.MINI_ECHO_SECOND)
		{
			this.onlineEchoSecond = onlineEchoSecond;
		}
		
	}

	public Socket getSocket()
	{
		return socket;
	}
	
	public String getIp()
	{
		return ip;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public String getTermName()
	{
		return termName;
	}	
	
	public String getLogicName()
	{
		return logicName;
	}
	
	public String getTitles()
	{
		return titles;
	}	
	
	public String getGroups()
	{
		return groups;
	}	
	
	public int getAliveInterval()
	{
		return aliveInterval;
	}
	
	public int getOnlineCheckSecond() {
		return onlineCheckSecond;
	}

	public int getOnlineEchoSecond() {
		return onlineEchoSecond;
	}
	
	public boolean isLoginOK()
	{
		return getStatus()==STATE_CSLOGIN;
	}
	
	void addData(XNetData data)
	{
		writeThread.addData(data);
	}
	
	/**
	 * Payload is titles\0groups\0 followed by casts\0 only when casts exist. For example, titles
	 * "a;", no groups and casts "c;" give "a;\0\0c;\0". A leading ';' is stripped from each stored
	 * list.
	 */
	public void login()
	{
		XNetData data=new XNetData();
        data.setCommand('D');
        data.setSource(logicName);
        if(titles!=null&&titles.length()>0&&titles.charAt(0)==';')
        {
        	titles=titles.substring(1);
        }
        
        String tgs=titles+'\0';
        if(groups!=null&&groups.length()>0)
        {
        	if(groups.charAt(0)==';')
            {
            	groups=groups.substring(1);
            }
        	tgs=tgs+groups+'\0';
        }
        else
        {
        	tgs+="\0";
        }
        
        if(casts!=null&&casts.length()>0)
        {
        	if(casts.charAt(0)==';')
        	{
        		casts=casts.substring(1);
        	}
        	tgs=tgs+casts+'\0';
        }
        
        data.setMark(XNetConstants.VERSION);
        data.setData(tgs);
        sendData(data);
	}
	
	/**
	 * First trims and de-duplicates `data`, then keeps only the entries missing from `str`. For
	 * example, str "a;b;" and data " b; c;c" give "c;". Returns null when `data` has no entries
	 * and all of `data` when `str` is empty.
	 */
	private String append(String str,String data)
	{
		if(data!=null)
		{
			String ds[]=data.split(";");
			Set<String> set=new HashSet<>();
			StringBuilder sb=new StringBuilder();
			for(String d:ds)
			{
				d=d.trim();
				if(d.length()>0)
				{
					if(set.add(d))
					{
						sb.append(d).append(";");
					}
				}
			}
			data=sb.toString();
		}
		
		if(data==null||data.trim().length()<1) return null;
		if(str==null||str.trim().length()<1) return data;//原有为空的就是全部加入。
		String ds[]=data.split(";");
		String ts[]=str.split(";");
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<ds.length;i++)
		{
			boolean flag=false;
			for(int j=0;j<ts.length;j++)
			{
				if(ds[i].trim().equals(ts[j]))
				{
					flag=true;
					break;
				}
			}
			if(flag==false)
			{
				sb.append(ds[i].trim()).append(";");
			}
		}
		return sb.toString();
	}
	
	//将str中包含在pattern中的元素进行删除。
	private String remove(String str,String pattern)
	{
		// `pattern` is normalised the same way as in `append`. For example, str "a;b;c;" and
		// pattern "b" give "a;c;", and empty entries of `str` are dropped.
		if(pattern!=null)
		{
			String ds[]=pattern.split(";");
			Set<String> set=new HashSet<>();
			StringBuilder sb=new StringBuilder();
			for(String d:ds)
			{
				d=d.trim();
				if(d.length()>0)
				{
					if(set.add(d))
					{
						sb.append(d).append(";");
					}
				}
			}
			pattern=sb.toString();
		}
		if(str==null||str.trim().length()<1) return str;
		if(pattern==null||pattern.trim().length()<1) return str;
		String ds[]=pattern.split(";");
		String ts[]=str.split(";");
		StringBuffer strbuf=new StringBuffer();
		for(int i=0;i<ts.length;i++)
		{
			boolean flag=false;
			for(int j=0;j<ds.length;j++)
			{
				if(ts[i].trim().equals(ds[j]))
				{
					flag=true;
					break;
				}
			}
			if(flag==false)
			{
				if(ts[i].trim().length()>0)
					strbuf.append(ts[i].trim()).append(";");
			}
		}
		return strbuf.toString();
	}

	int getStatus() {
		return status.intValue();
	}

	void setStatus(int status) {
		this.status.set(status);
	}

	XNetHandler getHandler() {
		return handler;
	}

	long getAliveTime() {
		return aliveTime;
	}

	void setAliveTime(long aliveTime) {
		this.aliveTime = aliveTime;
	}

	boolean isOnlineChecking() {
		return onlineChecking;
	}

	void setOnlineChecking(boolean onlineChecking) {
		this.onlineChecking = onlineChecking;
	}
	
	public void clear()
	{
		writeThread.clear();
	}

	void setTermName(String termName) {
		this.termName = termName;
	}

	public void addEvent(XNetEvent event)
	{
		handlerThread.addEvent(event);
	}
	
	/**
	 * Returns 0 before `open()` has created the handler thread.
	 */
	public int remainMessages(){
		if(handlerThread!=null){
			return handlerThread.getQueueSize();
		}
		return 0;
	}
	
	/**
	 * Accepts comma-separated "host:port" or "host:start-end" items and adds to the existing list.
	 * For example, "h:7000-7002" adds three entries. A port that does not parse throws
	 * `XNetException`.
	 */
	public void setAddresses(String addresses)
	{
		if(addresses==null||addresses.length()==0) return;
		String ss[]=addresses.split(",");
		for(int i=0;i<ss.length;i++)
		{
			Address sd=null;
			String s=ss[i];
			String addr=s.substring(0,s.indexOf(':'));
			try {
				String ports=s.substring(s.indexOf(':')+1);
				// Requires '-' after the first character, so a port that starts with '-' is parsed
				// as a single port.
				if(ports.indexOf('-')>0)
				{
					int start=Integer.parseInt(ports.substring(0,ports.indexOf('-')));
					int end=Integer.parseInt(ports.substring(ports.indexOf('-')+1));
					for(int j=start;j<=end;j++)
					{
						sd=new Address();
						sd.address=addr;
						sd.port=j;
						this.addresses.add(sd);						
					}
					// Skips the single-entry add below because the range entries are already in
					// the list.
					continue;
				}
				sd=new Address();
				sd.address=addr;
				sd.port=Integer.parseInt(s.substring(s.indexOf(':')+1));
			} catch (Exception e) {
				throw new XNetException(s.substring(s.indexOf(':')+1)+"not a integer.");
			}
			this.addresses.add(sd);
		}
	}
	
	List<XNetHandler> getHandlers()
	{
		return handlers;
	}
	
	public void setHandlers(List<XNetHandler> handlers)
	{
		this.handlers=handlers;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}
	
}
