/*
 * Pairs a main node with an optional runnable that saves its XML resource and with the XML bytes,
 * returning each unchanged.
 */
package com.valtano.base;

import java.util.ArrayList;
import java.util.List;

public class BaseMainNodeWrapper {
	private final BaseMainNode baseMainNode;
	private final Runnable saveXmlResourceRunnable;
	private final byte[] xmlContent;

	public BaseMainNodeWrapper(BaseMainNode baseMainNode, Runnable saveXmlResourceRunnable, byte[] xmlContent) {
		this.baseMainNode = baseMainNode;
		this.saveXmlResourceRunnable = saveXmlResourceRunnable;
		this.xmlContent = xmlContent;
	}
	
	public BaseMainNode getBaseMainNode() {
		return baseMainNode;
	}
	
	public Runnable getSaveXMLRunnable() {
		return saveXmlResourceRunnable;
	}
	
	/**
	 * Returns the held array itself, so a caller's changes are seen by every holder.
	 */
	public byte[] getXmlContent() {
		return xmlContent;
	}
	
	/**
	 * Wraps nodes in list order with null runnable and content; empty input gives an empty list.
	 */
	public static List<BaseMainNodeWrapper> fromBaseMainNodeList(List<BaseMainNode> savedList) {
		final List<BaseMainNodeWrapper> list = new ArrayList<BaseMainNodeWrapper>();
		
		for (BaseMainNode baseMainNode : savedList) {
			list.add(new BaseMainNodeWrapper(baseMainNode, null, null));
		}
		
		return list;
	}

	
}
