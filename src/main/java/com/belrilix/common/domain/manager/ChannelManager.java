/*
 * Tracks every open network channel and its attachment in a process-wide singleton backed by a
 * ConcurrentHashMap. addChannel registers a channel with a blank attachment. agreeChannel then
 * records the user id and secret key from the handshake, and trustChannel binds a player id;
 * forEachChannel reaches only trusted channels. Lookups by channel are direct, while getChannel
 * scans every entry by player id. After removeChannel drops the entry, the per-channel queries
 * return false, null or 0, and agreeChannel and trustChannel do nothing.
 */
package com.belrilix.common.domain.manager;

import com.belrilix.common.contract.IHollywood;
import com.belrilix.common.net.ChannelAttachment;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

/**
 * 已上线玩家的管理
 */
public class ChannelManager {
	private static final Logger logger = Logger.getLogger(ChannelManager.class);
    private final static ChannelManager INSTANCE = new ChannelManager();
    
    private ConcurrentMap<Channel, ChannelAttachment> channelKeyMap;
    
    public static ChannelManager getInst(){
    	return INSTANCE;
    }
    
    private ChannelManager(){
    	channelKeyMap = new ConcurrentHashMap<>();
    }
    
    /**
     * 获取该channel对应的key和userId
     * @param channel
     */
    public ChannelAttachment getAttachment(Channel channel){
    	return channelKeyMap.get(channel);
    }
    
    /**
     * 判断该连接是否通过主动握手验证
     * @param channel
     */
    public boolean isChannelAgreed(Channel channel){
    	ChannelAttachment attach = channelKeyMap.get(channel);
    	return attach != null && attach.isAgreed();
    }
    
    /**
     * 标记为该channel为已主动握手状态，并开始记录key和userId
     * @param channel
     * @param userId
     * @param secretKey
     */
	public void agreeChannel(Channel channel, int userId, byte[] secretKey) {
		// Only channels registered through addChannel can be agreed; an unknown channel is
		// silently ignored.
		ChannelAttachment attach = channelKeyMap.get(channel);
		if (attach == null) {
			return;
		}
		attach.setUserId(userId);
		attach.setSecretKey(secretKey);
		attach.agree();
	}
    
    /**
     * 返回已上线玩家的个数
     */
    public int getPlayerChannelSize(){
    	// Counts every registered channel, including ones not yet agreed or trusted.
    	return this.channelKeyMap.size();
    }
    
    /**
     * 根据玩家id，获取对应的channel
     * @param playerId
     */
    public Channel getChannel(long playerId){
    	// Linear scan that returns the first attachment whose player id matches, so cost grows
    	// with the online count; null means no match.
    	Set<Map.Entry<Channel, ChannelAttachment>> entrySet = channelKeyMap.entrySet();
    	for (Map.Entry<Channel, ChannelAttachment> entry : entrySet) {
			if (entry.getValue().getPlayerId() == playerId) {
		    	return entry.getKey();
			}
		}
    	
    	return null;
    }
    
    /**
     * 移除一个channel并关闭它
     */
    public void removeChannel(Channel channel){
    	ChannelAttachment attach = channelKeyMap.remove(channel);
    	if (attach != null) {
			logger.debug("remove player[" + attach.getPlayerId() + "]'s channel" + channel + ", current onliners: " + this.getPlayerChannelSize());
		}
    	// Closes the channel even when it was never registered, and logs only when an entry was
    	// actually removed.
    	channel.close();
    }
	
    /**
     * 添加一个channel
     * @param channel
     */
	public void addChannel(Channel channel) {
		channelKeyMap.put(channel, new ChannelAttachment());
	}
	
    /**
     * 标记该channel为可信状态，并同时绑定该channel和玩家id。如果该channel原先没有绑定id，则以新的id为准;
     * 如果该channel已绑定id(已信任通过)，那么存储到服务器的id == 期待绑定的id才算通过，
     * @param channel
     * @param playerId
     * @return 该channel是否绑定了正确的玩家id
     */
	public boolean trustChannel(Channel channel, long playerId) {
		ChannelAttachment attach = channelKeyMap.get(channel);
		if (attach == null) {
			return false;
		}
		
		// Player id 0 means unbound. A channel bound to 42 accepts 42 again, but rejects 7 and
		// stays bound to 42 without being re-trusted.
		if (attach.getPlayerId() != 0 && attach.getPlayerId() != playerId) {
			return false;
		}
		
		attach.setPlayerId(playerId);
		attach.trust();
		return true;
	}
	
    /**
     * 判断该channel是否已被信任
     * @param channel
     */
    public boolean isChannelTrusted(Channel channel){
    	ChannelAttachment attach = channelKeyMap.get(channel);
    	return attach != null && attach.isTrusted();
    }
    
    /**
     * 获取该channel记录的player id
     * @param channel
     */
    public long getPlayerId(Channel channel){
    	ChannelAttachment attach = channelKeyMap.get(channel);
    	return attach != null ? attach.getPlayerId() : 0;
    }
    
    /**
     * 遍历所有已信任的channel，跳过exceptFor
     * @param hollywood
     * @param exceptFor
     */
    public void forEachChannel(IHollywood<Channel> hollywood, Channel exceptFor){
    	Set<Map.Entry<Channel, ChannelAttachment>> entrySet = channelKeyMap.entrySet();
    	for (Map.Entry<Channel, ChannelAttachment> entry : entrySet) {
			// The skip test compares by reference. Iteration over the concurrent map is weakly
			// consistent, so channels added or removed mid-loop may or may not be visited.
			if (entry.getKey() == exceptFor || !entry.getValue().isTrusted()) {
				continue;
			}
			hollywood.call(entry.getKey());
		}
    }
}
