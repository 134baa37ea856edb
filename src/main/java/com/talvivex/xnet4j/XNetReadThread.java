/*
 * Runs a background loop that, while the parent socket is connected or logged in, reads one framed
 * message at a time from the socket's input stream and acts on it. Each frame is a fixed-length
 * head followed by a sys-data block and a data block, whose lengths come from the parsed head.
 * Login replies set the parent's status and term name, echo requests are turned around and queued
 * for writing, and echo replies clear the online-check flag. Other messages are passed to the
 * handler thread as events, and `halt()` ends the loop through a volatile flag plus an interrupt.
 */
package com.talvivex.xnet4j;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class XNetReadThread extends Thread
{
	private Logger logger=LoggerFactory.getLogger(XNetReadThread.class);
	private XNetSocket parent;
	private volatile boolean stop;
	
	public XNetReadThread(XNetSocket parent,String name)
	{
		this.parent=parent;
		setName("XNetReadThread-"+name);
		stop=false;
	}

	@Override
	public void run() {
		while(!stop)
		{
			// Set to true only when a message was processed, so the loop reads again at once
			// instead of sleeping.
			boolean flag=false;
			if(parent.getStatus()!=XNetSocket.STATE_CSNULL&&
					parent.getStatus()!=XNetSocket.STATE_STOP)
			{
				try {
					flag=process(read());
				} catch (Exception e) {
					// When `close()` closes the socket under a blocked read, the read throws;
					// checking `stop` first keeps that shutdown from being logged and reported as
					// an error.
					if(stop) break;
					// With status back at CSNULL this thread stops reading until `connect()` sets
					// CSCONNECT again.
					parent.setStatus(XNetSocket.STATE_CSNULL);
					logger.error("XNetReadThread read error!"+e.getMessage());
					parent.addEvent(new XNetEvent(4,new XNetException(e)));
				}
				if(stop) break;
			}//end of status.
			
			if(flag) continue;
			try {
				// Short pause taken only when idle, that is when not connected or when nothing was
				// processed.
				Thread.sleep(0L,1);
			} catch (Exception e) {
				if(stop) break;
				logger.error("XNetReadThread sleep error!"+e.getMessage());
			}
		}//end of while.
		logger.info("XNetReadThread stop!");
	}
	
	private  XNetData read() throws IOException
	{
		byte buf[]=readData(XNetHead.LENGTH);
		// A null part means the peer closed the stream; `readData` has already reset the status
		// and posted the event.
		if(buf==null) return null;
		XNetData data=new XNetData();
		data.parseHead(buf);
		buf=readData(data.getSysLen());
		if(buf==null) return null;
		data.parseSysData(buf,0,buf.length);
		buf=readData(data.getDataLen());
		if(buf==null) return null;
		data.parseData(buf,0,buf.length);
		return data;
	}
	
	private   byte[] readData(int needread) throws IOException
	{
		if(needread<0) throw new IOException("invalid data length["+needread+"]");
		// The buffer starts at no more than 8192 bytes and grows by doubling, capped at
		// `needread`. For example, 20000 bytes grows 8192, 16384, then 20000. The returned array
		// is therefore exactly `needread` long, which `read()` relies on when it passes
		// `buf.length`. A length of 0 skips the loop and returns an empty array.
		byte buf[]=new byte[Math.min(needread,8192)];
		int hasread=0;
		int len=0;
		
		while(hasread<needread)
		{
			if(hasread==buf.length)
			{
				buf=Arrays.copyOf(buf,(int)Math.min((long)needread,(long)buf.length*2));
			}
			len=parent.getSocket().getInputStream().read(buf,hasread,buf.length-hasread);
			if(len==-1)
			{
				logger.error("XNetReadThread connection closed by server!");
				parent.setStatus(XNetSocket.STATE_CSNULL);
				parent.addEvent(new XNetEvent(2,null));
				return null;
			}
			hasread+=len;
		}
		return buf;
	}
	
	private boolean  process(XNetData xnetData)
	{
		if(xnetData==null) return false;
		if(xnetData.getCommand()=='G')//login return.
		{
			if(xnetData.getRetcode()==0)
			{
				logger.info("login ok!");
				parent.setStatus(XNetSocket.STATE_CSLOGIN);
				parent.setTermName(xnetData.getTarget());
				parent.addEvent(new XNetEvent(1,null));
			}
			else
			{
				parent.setStatus(XNetSocket.STATE_CSNULL);
				logger.info("login error["+xnetData.getRetcode()+"]");
				parent.addEvent(new XNetEvent(4,new XNetException("Login error["+xnetData.getRetcode()+"]")));
			}
		}
		else if(xnetData.getCommand()=='J')//online check.
		{
			logger.debug("online check message!");
			// The request object itself becomes the reply: its command is changed and its ends are
			// swapped by `exchange()`. It is then queued through `addData`, which skips the login
			// check in `sendData`.
			xnetData.setCommand('K');
			xnetData.exchange();
			parent.addData(xnetData);
		}
		else if(xnetData.getCommand()=='K')//online check return.
		{
			logger.debug("online check return!");
			parent.setOnlineChecking(false);
		}
		else
		{
			logger.debug("data read, {},{}[{}][{}]",xnetData.getCommand(),xnetData.getTitle(),xnetData.getLength(),xnetData.getRetcode());
			parent.addEvent(new XNetEvent(3,xnetData));
		}
		// Each processed message refreshes the parent's alive time.
		parent.setAliveTime(System.currentTimeMillis());
		return true;
	}
	
	public void halt()
	{
		stop=true;
		interrupt();
	}

	

}
