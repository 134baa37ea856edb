package com.talvivex.xnet4j.server;

/**
 * <pre>
 * 控制台启动方式:XNetServerBootstrap {@ XNetServer} <br>
 *      [#logicName] <br>
 * 		[#port] <br>
 * 		[#members]<br>
 * 		[#match]<br>
 * 
 * logicName 逻辑名称 <br>
 * port 端口 <br>
 * members 成员列表 <br>
 *  address:[port-port],address:[port-port]<br>
 * match 匹配的客户端列表<br>
 * 
 * 例如 Y1的9001-9003 包含自身端口 Y1.9001,Y1.9002,Y1.9003<br>
 * A1,A2的9004-9006 不包含自身端口 A1.9004,A1,9005,A2.9006<br>
 * </pre>
 */
public class XNetServerBootstrap
{

	public static void main(String[] args)
	{
		XNetServer xnet = new XNetServer();
		xnet.setOnlineCheckSecond(1111111);
		try
		{
			parseOption(args, xnet);

		}
		catch (Exception e)
		{
			// Any parse failure prints the usage line and returns without opening.
			System.out.println("XNetServer box port");
			return;
		}

		xnet.open();
	}

	/**
	 * args[0] is not read. Positions 1 to 4 set the logic name, port, members and watch list, and
	 * each is optional.
	 */
	protected static void parseOption(String[] args, XNetServer xnet)
	{
		if (args.length > 1)
			xnet.setLogicName(args[1]);
		if (args.length > 2)
			xnet.setPort(Integer.parseInt(args[2]));
		if (args.length > 3)
			xnet.setMembers(args[3]);
		if (args.length > 4)
			xnet.setWatchList(args[4]);

	}
}
