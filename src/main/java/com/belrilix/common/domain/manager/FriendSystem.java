/*
 * Keeps friend requests and friend lists in memory as per-player sets of long ids, in a
 * process-wide singleton holding two HashMaps keyed by PlayerInfo. A request is stored on the
 * receiver's side. Accepting it removes the request and adds the requester's id to the accepter's
 * friend set only. Dissolving removes an id only from the caller's own set. Sets are created
 * lazily, so both getters return null for a player with no entries yet.
 */
package com.belrilix.common.domain.manager;

import com.belrilix.common.domain.basic.PlayerInfo;

import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 朋友系统，仅提供了基本功能。
 */
public class FriendSystem {
	private static final Logger logger = Logger.getLogger(FriendSystem.class);
	
	private static final FriendSystem INSTANCE = new FriendSystem();
	public static FriendSystem getInst() {
		return INSTANCE;
	}
    /**
     * 保存好友申请
     */
    private Map<PlayerInfo, TLongSet> friendReqs = new HashMap<>();
    
    /**
     * 保存好友关系
     */
    private Map<PlayerInfo, TLongSet> friends = new HashMap<>();
	
	private FriendSystem() {}
	
    /**
     * 获取某个人的好友申请id列表
     * @param info
     */
    public TLongSet getFriendReqs(PlayerInfo info) {
    	return friendReqs.get(info);
    }
    
    /**
     * 对方提出加好友
     * @param player 被申请者
     * @param otherId 申请者的id
     */
    public void requestMakeFriend(PlayerInfo player, long otherId) {
    	if (!friendReqs.containsKey(player)) {
    		friendReqs.put(player, new TLongHashSet());
    	}
    	
    	// Set semantics: a repeated request from the same id is stored once.
    	friendReqs.get(player).add(otherId);
    }
    
    /**
     * 获取某人的朋友id列表
     * @param info
     */
    public TLongSet getFriends(PlayerInfo info) {
    	return friends.get(info);
    }
    
    /**
     * 添加好友
     * @param info
     * @param friendId
     */
    public void addFriend(PlayerInfo info, long friendId) {
    	if (!friends.containsKey(info)) {
    		friends.put(info, new TLongHashSet());
    	}
    	
    	friends.get(info).add(friendId);
    }
    
    /**
     * 请求删除好友。对方可以不知晓此事
     * @param info
     * @param other
     */
    public void requestDissolve(PlayerInfo info, PlayerInfo other) {
    	if (!friends.containsKey(info)) {
    		return;
    	}
    	
    	friends.get(info).remove(other.getId());
    }
    
    /**
     * 同意对方的朋友申请。
     * @param info
     * @param reqId 朋友申请者的id
     * @return 是否成功
     */
    public boolean acceptFriendReq(PlayerInfo info, long reqId) {    	
    	// Fails without adding anything when no pending request from reqId exists, so a friend is
    	// only gained through a recorded request.
    	if (!removeFriendReq(info, reqId)) {			// 移除好友申请给自己的列表。
    		return false;
    	}
    	
    	addFriend(info, reqId);
    	return true;
    }
    
    /**
     * 拒绝朋友申请
     * @param info
     * @param other 朋友申请者
     * @return 是否存在该申请
     */
    public boolean rejectFriendReq(PlayerInfo info, PlayerInfo other) {   
    	return removeFriendReq(info, other.getId());
    }
    
    /**
     * 自己收到的好友申请里，删除某人的申请
     * @param info
     * @param friendId 申请者的id
     * @return 是否存在该申请
     */
    private boolean removeFriendReq(PlayerInfo info, long friendId) {
    	TLongSet set = friendReqs.get(info);	
    	if (set == null) {
    		return false;
    	}

    	// The contains check runs first so that the return value reports whether the request
    	// existed.
    	if (!set.contains(friendId)) {
    		return false;
    	}
    	
    	set.remove(friendId);
    	return true;
    }
}
