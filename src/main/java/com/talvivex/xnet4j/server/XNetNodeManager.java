/*
 * Keeps the shared list of connected nodes and answers lookups by name, by client object and by
 * title, treating MEMBER nodes separately from the rest. It also builds the semicolon-separated
 * title list of local non-member nodes and uses it to tell member nodes which titles to add or
 * drop, sending one message per member. Because the list is copy-on-write, loops here and in the
 * checker thread run over a snapshot while nodes are added or removed.
 */
package com.talvivex.xnet4j.server;

import com.talvivex.xnet4j.XNetData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XNetNodeManager
{
	private static final Logger LOGGER = LoggerFactory.getLogger(XNetNodeManager.class);

	/**
	 * Counter handed out by nextIndex; the method is synchronized so two concurrent callers do not
	 * receive the same value.
	 */
	private long index;
	private final List<XNetNode> nodes;

	protected XNetNodeManager()
	{
		nodes = new CopyOnWriteArrayList<XNetNode>();
		index = 0;
	}

	public synchronized long nextIndex()
	{
		return index++;
	}

	public XNetNode getNodeByName(String nodeName)
	{
		for (XNetNode node : nodes)
		{
			if (node != null && node.getName().equals(nodeName))
				return node;
		}
		return null;
	}

	public XNetNode getNode(Object client)
	{
		for (XNetNode node : nodes)
		{
			// Matches on identity of the client object, the same rule as XNetNode.isSelf.
			if (node != null && node.getClient() != null && node.getClient() == client)
				return node;
		}
		return null;
	}

	public List<XNetNode> getAllMembers(Object self)
	{
		List<XNetNode> result = new ArrayList<XNetNode>();
		for (XNetNode node : nodes)
		{
			if (node != null && node.getType().equals(XNetNode.Type.MEMBER) && !node.isSelf(self))
			{
				result.add(node);
			}
		}
		return result;
	}

	public XNetNode getNodeByTitle(String title, String source)
	{
		for (XNetNode node : nodes)
		{
			if (node != null)
			{
				if (node.getTitle().match(title))
				{
					// The node whose name equals source is skipped, so with source "n1" a title
					// matching both n1 and n2 returns n2; a null source skips nothing.
					if (source == null || !node.getName().equals(source))
						return node;
				}
			}
		}
		return null;
	}

	public XNetNode getNodeByTitle(String title)
	{
		return getNodeByTitle(title, null);
	}

	public XNetNode getClientNodeByTitle(String title)
	{
		for (XNetNode node : nodes)
		{
			if (node != null)
			{
				// Only non-MEMBER nodes are eligible in this lookup.
				if (!XNetNode.Type.MEMBER.equals(node.getType()))
				{
					if (node.getTitle().match(title))
						return node;

				}
			}
		}
		return null;
	}

	public List<XNetNode> getNodesByTitle(String title)
	{
		return getNodesByTitle(title, null);
	}

	public List<XNetNode> getClientNodesByTitle(String title, String source)
	{
		List<XNetNode> ret = new ArrayList<XNetNode>();
		for (XNetNode node : nodes)
		{
			if (node != null)
			{
				if (!XNetNode.Type.MEMBER.equals(node.getType()))
				{
					if (node.getTitle().match(title))
					{
						if (source == null || !node.getName().equals(source))
							ret.add(node);
					}
				}
			}
		}
		return ret;
	}

	public List<XNetNode> getNodesByTitle(String title, String source)
	{
		List<XNetNode> ret = new ArrayList<XNetNode>();
		for (XNetNode node : nodes)
		{
			if (node != null)
			{
				if (node.getTitle().match(title))
				{
					if (source == null || !node.getName().equals(source))
						ret.add(node);
				}

			}
		}
		return ret;
	}

	/**
	 * @return all titles like "title1;title2;"
	 */
	public String getClientTitles()
	{
		StringBuilder sb = new StringBuilder();
		for (XNetNode n : nodes)
		{
			if (n != null)
			{
				if (!n.getType().equals(XNetNode.Type.MEMBER))
				{
					String s = n.getTitle().toString();
					// Wrapping both sides in semicolons compares whole titles: with titles "a",
					// "ab", "a" in turn the result is "a;ab;", and "a" is not mistaken for part of
					// "ab".
					if (s != null && (";" + sb).indexOf(";" + s + ";") < 0)
						sb.append(s).append(";");
				}
			}
		}
		return sb.toString();
	}

	public void add(XNetNode node)
	{
		nodes.add(node);
	}

	/**
	 * When no node holds this client, getNode gives null and null is returned.
	 */
	public XNetNode remove(Object client)
	{
		return remove(getNode(client));
	}

	public XNetNode remove(XNetNode node)
	{
		nodes.remove(node);
		return node;
	}

	public void clear()
	{
		nodes.clear();
	}

	public void regMembersTitles(Object self, String titles)
	{
		if (titles == null || titles.length() == 0)
		{
			LOGGER.warn("regMembersTitles titles is null");
			return;
		}

		// Computed at call time, so if the registering node is already in the list as a
		// non-member, its own titles are found here and filtered out.
		final String allt = getClientTitles();
		String[] ss = titles.split(";");
		StringBuilder sb = new StringBuilder();
		for (String s : ss)
		{
			// Only titles not yet served locally are forwarded: with allt "a;b;" and titles "b;c"
			// the members receive "c;".
			if ((";" + allt).indexOf(";" + s + ";") < 0)
			{
				sb.append(s).append(";");
			}
		}
		if (sb.length() > 0)
		{
			// Every MEMBER node except the caller gets its own 'H' message; a failed write is
			// logged and the loop moves on to the next member.
			List<XNetNode> l = getAllMembers(self);
			for (XNetNode n : l)
			{
				LOGGER.debug("member register {} to {}", sb.toString(), n.getClient());
				XNetData data = new XNetData();
				data.setCommand('H');
				data.setData(sb.toString());

				try
				{
					n.write(data);
				}
				catch (Exception e)
				{
					LOGGER.error("member register error!" + e.getMessage(), e);
				}
			}
		}

	}

	public void delMembersTitles(Object self, String titles)
	{
		if (titles == null || titles.length() == 0)
		{
			LOGGER.warn("delMembersTitles titles is null");
			return;
		}

		final String allt = getClientTitles();
		String[] ss = titles.split(";");
		StringBuilder sb = new StringBuilder();
		for (String s : ss)
		{
			// Same filter as registration: titles still served by a local non-member node are not
			// withdrawn, and the rest go out in an 'I' message.
			if ((";" + allt).indexOf(";" + s + ";") < 0)
			{
				sb.append(s).append(";");
			}
		}
		if (sb.length() > 0)
		{
			List<XNetNode> l = getAllMembers(self);
			for (XNetNode n : l)
			{
				LOGGER.debug("member unregister {} to {}", sb.toString(), n.getClient());
				XNetData data = new XNetData();
				data.setCommand('I');
				data.setData(sb.toString());

				try
				{
					n.write(data);
				}
				catch (Exception e)
				{
					LOGGER.error("member register error!" + e.getMessage(), e);
				}
			}
		}
	}

	public List<XNetNode> getNodes()
	{
		// Returns the live list, not a copy, so callers that add or remove through it change the
		// manager's state.
		return nodes;
	}

	public int size()
	{
		return nodes.size();
	}

	public String toTermList()
	{
		StringBuilder sb = new StringBuilder();
		// Output is the node count followed by four fields per node, for example "2 n1 ok 5 a n2
		// ok 0 b ".
		sb.append(size()).append(" ");
		for (XNetNode n : nodes)
		{
			if (n != null)
			{
				sb.append(n.getName()).append(" ");
				sb.append("ok").append(" ");
				sb.append(n.getDelayTime()).append(" ");

				String s = n.getTitle().toString();
				sb.append(s == null ? "" : s).append(" ");
			}
		}
		return sb.toString();
	}
}
