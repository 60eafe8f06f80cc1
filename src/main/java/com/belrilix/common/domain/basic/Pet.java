/*
 * Models a player-owned pet: level and xp, growth, skill levels, items worn by type slot, amulets
 * in slots 1 to 6, and a cached map of final attributes. Equipment, amulet and growth changes set
 * isAttrsOutdated, and getSettledAttrs rebuilds the cache from config, gear, lineup, skills and
 * owner on its next call; toNet and attrsToNet read through it. Item and resource moves go through
 * the owner and are persisted with ItemService or PetService, while addXp marks DK_BASIC_INFO
 * dirty for DbSynchro. spawn builds a pet from its ActorAttrCfg row and attaches it to the
 * claimer.
 */
package com.belrilix.common.domain.basic;

import com.belrilix.common.domain.manager.DbSynchro;
import com.belrilix.common.domain.manager.ItemManager;
import com.belrilix.common.persist.DirtyKey;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.game.designer.ActorAttrCfg;
import com.belrilix.game.designer.ActorPromotion;
import com.belrilix.game.designer.ActorSkillCfg;
import com.belrilix.game.designer.ActorXpCfg;
import com.belrilix.game.designer.AttrAffine;
import com.belrilix.game.designer.ItemAttrCfg;
import com.belrilix.game.designer.ItemSuitCfg;
import com.belrilix.game.designer.LineupBonusCfg;
import com.belrilix.game.designer.PlayerAttrCfg;
import com.belrilix.game.designer.UpgradeSkillCfg;
import com.belrilix.game.persist.ItemService;
import com.belrilix.game.persist.PetService;
import com.belrilix.game.server.World;

import gnu.trove.iterator.TIntFloatIterator;
import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.map.TIntFloatMap;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntFloatHashMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntIntProcedure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class Pet {
	private static final Logger logger = Logger.getLogger(Pet.class);
	/** 宠物自增id */
	private long id;
	/** 种类编号 */
	private int cfgNo;
	/** 潜力 */
	private int growth;
	/** 等级1~N */
	private int level;
	/** 升级累计经验 */
	private int xp;
	/** 暂存所有的属性 */
	private TIntFloatMap attrSlots = new TIntFloatHashMap();
	/** 属性失效 */
	private boolean isAttrsOutdated = true;
	/** 穿戴的装备  */
	private TIntObjectMap<ItemInfo> armedItems = new TIntObjectHashMap<>();
	/** 护符slot-cfgNo */
	private TIntIntMap amulets = new TIntIntHashMap();
	/** 技能-lv */
	private TIntIntMap skills = new TIntIntHashMap();
	/** 持有（归属）宠物的玩家（可以为空） */
	private PlayerInfo owner;
	//dirty key
	public final DirtyKey DK_BASIC_INFO;
	
	/**
	 * The dirty key pairs the pet basic-info table with this pet's id and carries the pet itself
	 * as its argument.
	 */
	public Pet(long id) {
		this.id = id;
		this.DK_BASIC_INFO = new DirtyKey(DbSynchro.TBL_PET_BASIC_INFO, id);
		this.DK_BASIC_INFO.setArg(this);
	}
	
	/**
	 * Combat power is truncated to int, and attrsToNet recomputes attributes first if they are
	 * outdated; the owner id is only set when an owner exists.
	 */
	public ProtoPlayer.Creature.Builder toNet() {
		ProtoPlayer.Creature.Builder petBuilder = ProtoPlayer.Creature.newBuilder()
				.setId(this.id).setLevel(this.level)
				.setCfgNo(this.cfgNo).setXp(this.xp)
				.setGrowth(this.growth).setCombatPower((int)this.getCombatPower());
		if (owner!=null) petBuilder.setOwnerId(this.owner.getId());
		for (ProtoPlayer.NetAttr.Builder attr : attrsToNet()) {
			petBuilder.addAttrs(attr);
		}
		for (ProtoPlayer.NetItem.Builder item : armedItemsToNet()) {
			petBuilder.addArmedItems(item);
		}
		for (ProtoPlayer.Skill.Builder skill : skillsToNet()) {
			petBuilder.addSkills(skill);
		}
		return petBuilder;	
	}
	
	/**
	 * Returns 0 for a skill the pet lacks, since that is the Trove map's no-entry value;
	 * upgradeSkill relies on 0 meaning not acquired.
	 */
	public int getSkillLevel(int skillType) {
		return skills.get(skillType);
	}
	
	public void setSkillLevel(int skillType, int level) {
		skills.put(skillType, level);
	}
	
	public boolean isSkillAcquired(int cfgNo) {
		return skills.containsKey(cfgNo);
	}
	
	public float getAttr(int attr) {
		return attrSlots.get(attr);
	}
	
	public void setAttr(int attr, float val) {
		attrSlots.put(attr, val);
	}
	
	/**
	 * Returns null before taking an id when the config row is missing. Owner is set and the pet
	 * added to the claimer before putOnEquips, because equipping creates items in the owner's
	 * backpack. If two starting skill numbers coincide they collapse into one entry at level 1.
	 */
	public static Pet spawn(PlayerInfo claimer, int petCfgNo, int level) {
		ActorAttrCfg.Row row = ActorAttrCfg.getInst().getCfg(petCfgNo);
		if (row == null) { return null; }
		Pet pet = new Pet(World.getInst().getUniIdGen().getId());
		pet.setCfgNo(petCfgNo);
		pet.setLevel(level);
		pet.setXp(0);
		pet.setGrowth(row.initGrowth);
		for (int key : row.attrs.keys()) {
			pet.setAttr(key, row.attrs.get(key));
		}
		pet.setAttrsOutdated(true);
		pet.setOwner(claimer);
		claimer.addPet(pet);
		pet.setSkillLevel(row.activeSkill, 1);
		pet.setSkillLevel(row.passiveSkill1, 1);
		pet.setSkillLevel(row.passiveSkill2, 1);
		pet.putOnEquips(row.equips);
		return pet;
	}
	
	/**
	 * Each config number yields one new item in the owner's backpack, fetched back by its returned
	 * id and then worn; a failed creation or lookup just skips that number.
	 */
	private void putOnEquips(TIntList cfgNos) {
		assert owner!=null;
		if (cfgNos==null) return;
		for (TIntIterator iter = cfgNos.iterator(); iter.hasNext(); ) {
			int cfgNo = iter.next();
			Map.Entry<Long, Integer> entry = ItemManager.getInst().createItem(owner, cfgNo, 1, null);
			if (entry==null) continue;
			ItemInfo item = owner.getItem(entry.getKey(), cfgNo);
			if (item==null) continue;
			putOnItem(item);
		}
	}
	
	public List<ProtoPlayer.NetAttr.Builder> attrsToNet() {
		if (this.isAttrsOutdated) {
			getSettledAttrs();
		}
		List<ProtoPlayer.NetAttr.Builder> nas = new ArrayList<ProtoPlayer.NetAttr.Builder>();
		// Values are truncated when sent, so an attribute of 12.9 goes out as 12.
		for (TIntFloatIterator iter = attrSlots.iterator(); iter.hasNext(); ) {
			iter.advance();
			nas.add(ProtoPlayer.NetAttr.newBuilder().setAttr(ProtoPlayer.eAttrType.valueOf(iter.key())).setVal((int)iter.value()));
		}
		return nas;
	}
	
	public List<ProtoPlayer.NetItem.Builder> armedItemsToNet() {
		List<ProtoPlayer.NetItem.Builder> ils = new ArrayList<ProtoPlayer.NetItem.Builder>();
		for (ItemInfo item : armedItems.valueCollection()) {
			ils.add(item.toNet());
		}
		return ils;
	}
	
	public List<ProtoPlayer.Skill.Builder> skillsToNet() {
		List<ProtoPlayer.Skill.Builder> sks = new ArrayList<ProtoPlayer.Skill.Builder>();
		for (TIntIntIterator iter = skills.iterator(); iter.hasNext(); ) {
			iter.advance();
			sks.add(ProtoPlayer.Skill.newBuilder().setCfgNo(iter.key()).setLevel(iter.value()));
		}
		return sks;
	}
	
	/**
	 * Keys are slot numbers and values amulet config numbers; slots holding 0 are empty and left
	 * out.
	 */
	public List<ProtoBasis.NumPair.Builder> amuletsToNet() {
		List<ProtoBasis.NumPair.Builder> stsls = new ArrayList<>();
		for (TIntIntIterator iter=amulets.iterator(); iter.hasNext();) {
			iter.advance();
			if (iter.value()==0) continue;
			stsls.add(ProtoBasis.NumPair.newBuilder().setM(iter.key()).setN(iter.value()));
		}
		return stsls;
	}
	/**
	 * Compares the ItemAttrCfg type of the candidate with each embedded amulet's type; empty slots
	 * and amulets without a config row are ignored.
	 */
	public boolean doesEmbedSameAmulet(int cfgNo) {
		ItemAttrCfg iac = ItemAttrCfg.getInst();
		int type = iac.getAttr(cfgNo).type;
		for (TIntIterator iter=amulets.valueCollection().iterator(); iter.hasNext();) {
			int i = iter.next();
			if (i==0) continue;
			ItemAttrCfg.Row iar = iac.getAttr(i);
			if (iar==null) continue;
			if (iar.type==type) return true;
		}
		return false;
	}
	
	/**
	 * Checks run in order slot range, backpack stock, then empty slot (0 via the map's default),
	 * so nothing changes on any failure; the slot is filled before the backpack stack is reduced
	 * and both are saved.
	 */
	public ProtoBasis.eErrorCode embedAmulet(int amuletSlot, int amuletCfgNo) {
		if (amuletSlot<1 ||
				amuletSlot>6)
			return ProtoBasis.eErrorCode.YOU_DONT_HAVE_SATISFY_ME;
		
		if (!owner.haveItemInBackpack(amuletCfgNo, 1))
			return ProtoBasis.eErrorCode.NO_THIS_ITEM;
		
		if (amulets.get(amuletSlot)!=0)
			return ProtoBasis.eErrorCode.FAILED;
		
		amulets.put(amuletSlot, amuletCfgNo);
		owner.removeItem(0, amuletCfgNo, 1);
		ItemService.saveItem(owner.getStackableItem(amuletCfgNo), owner.getId());
		ItemService.updateAmuletState(this.id, amuletSlot, amuletCfgNo);
		this.setAttrsOutdated(true);
		
		return ProtoBasis.eErrorCode.OK;
	}
	
	/**
	 * An empty slot returns OK with no change. A fresh stack of one is offered to the backpack
	 * first, so if it is refused the amulet stays in its slot; storage records 0 for the slot
	 * while the map entry is removed, and both read as empty.
	 */
	public ProtoBasis.eErrorCode unembedAmulet(int amuletSlot) {
		if (amulets.get(amuletSlot) == 0) {
			return ProtoBasis.eErrorCode.OK;
		}
		int oldCfgNo = amulets.get(amuletSlot);
		ItemInfo oldItem = new ItemInfo();
		oldItem.setCfgNo(oldCfgNo); oldItem.setStackNum(1);
		if (!owner.collectItem(oldItem)) 
			return ProtoBasis.eErrorCode.KNAPSACK_IS_FULL;
		
		//修改数据存储对象 & 持久化
		this.amulets.remove(amuletSlot);
		ItemService.saveItem(owner.getStackableItem(oldCfgNo), owner.getId());
		ItemService.updateAmuletState(this.id, amuletSlot, 0);
		
		this.setAttrsOutdated(true);
		return ProtoBasis.eErrorCode.OK;
	}
	
	public ItemInfo getArmedItem(long iid) {
		for (ItemInfo item : armedItems.valueCollection()) {
			if (item.getId() == iid) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Places the item straight into the given slot with no level or type check and no backpack
	 * change, replacing any item already there.
	 */
	public void putOnItem(int separateType, ItemInfo item) {
		armedItems.put(separateType, item);
		setAttrsOutdated(true);
	}
	
	/**
	 * The slot key is the item's type, so each type holds at most one item. An occupied slot is
	 * emptied into the backpack first, failing with KNAPSACK_IS_FULL if there is no room. The item
	 * is flagged valid and saved under the pet's id only when the owner's removal succeeds.
	 */
	public ProtoBasis.eErrorCode putOnItem(ItemInfo item) {
		assert !item.isStackable();
		if (!item.isWearable()) {
			return ProtoBasis.eErrorCode.ITEM_IS_NOT_WEARABLE;
		}
		if (this.level < item.getRequiredLevel()) {
			return ProtoBasis.eErrorCode.NEED_HIGHER_LEVEL;
		}
		if (!isItemTypeMatched(item)) {
			return ProtoBasis.eErrorCode.ITEM_TYPE_MISMATCHED;
		}
		int separateType = item.getType();
		if (armedItems.containsKey(separateType)) {
			//如果有装备，就先脱掉
			if (!getOffItem(separateType)) {//去掉所属关系
				return ProtoBasis.eErrorCode.KNAPSACK_IS_FULL;
			}
		}
		assert(!armedItems.containsKey(separateType));
		armedItems.put(separateType, item);	
		if (owner.removeItem(item.getId(), item.getCfgNo(), 1)) { //标记无主状态
			item.setValid(true);
			ItemService.saveItem(item, this.getId());
		}
		setAttrsOutdated(true);
		return ProtoBasis.eErrorCode.OK;
	}
	/**
	 * Item type 1 requires combat mode 1 and item type 9 requires combat mode 2; every other item
	 * type fits any pet.
	 */
	private boolean isItemTypeMatched(ItemInfo item) {
		ActorAttrCfg ac = ActorAttrCfg.getInst();
		ItemAttrCfg iac = ItemAttrCfg.getInst();
		ActorAttrCfg.Row ar = ac.getCfg(this.cfgNo);
		ItemAttrCfg.Row iar = iac.getAttr(item.getCfgNo());
		if (iar.type==1 && ar.combatMode!=1)
			return false;
		if (iar.type==9 && ar.combatMode!=2)
			return false;
		return true;
	}

	/**
	 * Refuses when the backpack is full before touching the slot; once that check passes it
	 * returns true, and the item is saved under the owner's id only if collectItem accepts it.
	 */
	public boolean getOffItem(int separateType) {
		if (owner.isBackpackFull()) {
			return false; //Not enough space
		}
		ItemInfo item = armedItems.get(separateType);
		assert(item.getId() != 0);
		assert(!item.isStackable());
		armedItems.remove(separateType);
		
		if (owner.collectItem(item)) {
			ItemService.saveItem(item, owner.getId());
		}
		setAttrsOutdated(true);
		return true;
	}

	/**
	 * Finds the worn item by id and unequips its type slot; returns false when the pet is not
	 * wearing it.
	 */
	public boolean getOffItem(long itemId) {
		ItemInfo item = getArmedItem(itemId);
		if (item == null) {
			return false;
		}
		return getOffItem(item.getType());
	}
	
	/**
	 * Example: level 10, one amulet with required level 4 adds (4+1)*5 = 25, one item with
	 * required level 1 counts as 0 and adds 10, growth 2 adds 6; with no owner the total is
	 * 10+25+10+6 = 51. Entries without a config row add nothing.
	 */
	public float getCombatPower() {
		ItemAttrCfg iac = ItemAttrCfg.getInst();
		float power = this.level * 1;
		for (int amuletNo : this.amulets.values()) {
			ItemAttrCfg.Row row = iac.getAttr(amuletNo);
			if (row==null) continue;
			power += (row.requiredLevel+1)*5;
		}
		for (ItemInfo item : armedItems.valueCollection()) {
			ItemAttrCfg.Row config = iac.getAttr(item.getCfgNo());
			if (config==null) continue;
			int requiredLevel = config.requiredLevel - ((config.requiredLevel==1)?1:0);
			power += 10 + 1 * requiredLevel;
		}
		if (owner!=null)
			power += owner.getCombatPowerFromZodiac();
		return power + growth * 3;
	}

	public PlayerInfo getOwner() {
		return owner;
	}

	public void setOwner(PlayerInfo owner) {
		this.owner = owner;
	}

	/**
	 * True when this pet's config number equals the firstPet of the owner's config; needs an
	 * owner.
	 */
	public boolean isChief() {
		PlayerAttrCfg pac = PlayerAttrCfg.getInst();
		return pac.getCfg(owner.getCfgNo()).firstPet == this.cfgNo;
	}
	
	public long getId() {
		return id;
	}

	public int getCfgNo() {
		return cfgNo;
	}

	public void setCfgNo(int cfgNo) {
		this.cfgNo = cfgNo;
	}

	public int getXp() {
		return xp;
	}

	public void setXp(int xp) {
		this.xp = xp;
	}
	
	/**
	 * Nothing happens at max level. At most one level is gained per call: level 3 with xp 50
	 * gaining 100 against a 120 requirement reaches level 4 with xp 30, and any further surplus
	 * waits for the next call.
	 */
	public void addXp(int xp) {
		ActorXpCfg apc = ActorXpCfg.getInst();
		if (this.level >= apc.getMaxLevel()) return;
		this.xp += xp;
		int nl = this.level + 1;
		int nxp = apc.getXp(nl);
		if (this.xp >= nxp) {
			this.xp -= nxp;
			this.level = nl;
		}
		World.getInst().getSynchro().makeDirty(DK_BASIC_INFO);
		World.getInst().getSynchro().syncIfNeed(DK_BASIC_INFO);
	}
	
	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getGrowth() {
		return growth;
	}
	
	public void setGrowth(int growth) {
		this.growth = growth;
	}

	/**
	 * The cost row is chosen by current growth, and every check runs before any change, so a
	 * failure leaves growth, resources and items untouched. After the increment, resource type 1
	 * is reduced and each ingredient stack is removed and saved.
	 */
	public ProtoBasis.eErrorCode growUp() {
		ActorPromotion apc = ActorPromotion.getInst();
		ActorPromotion.Row row = apc.getCfg(growth);
		if (!owner.isResEnough(1, row.goldCost)) {
			return ProtoBasis.eErrorCode.NOT_ENOUGH_GOLD;
		}
		for (TIntIntIterator itit = row.itemsCost.iterator(); itit.hasNext(); ) {
			itit.advance();
			if (!owner.haveItemInBackpack(itit.key(), itit.value())) {
				return ProtoBasis.eErrorCode.LACK_INGREDIENT;
			}
		}
		
		this.growth++; //growth up!
		this.setAttrsOutdated(true);
		
		owner.reduceRes(1, row.goldCost, null);
		for (TIntIntIterator itit = row.itemsCost.iterator(); itit.hasNext(); ) {
			itit.advance();
			owner.removeItem(0, itit.key(), itit.value());
			ItemService.saveItem(owner.getStackableItem(itit.key()), owner.getId());
		}
		return ProtoBasis.eErrorCode.OK;
	}

	/**
	 * Returns the pet's own map, so changes made through it act on the pet directly and do not
	 * mark attributes outdated.
	 */
	public TIntIntMap getAmulets() {
		return amulets;
	}
	
	/** 熟练度等级提升 */
	public void upgradeSkill(int skillNo, ProtoPlayer.AllSkills.Builder anw) {
		// The cost row is keyed by the target level, and the pet's level and resource type 1 are
		// checked before the level rises; only this one skill row is then saved.
		int curLevel = skills.get(skillNo);
		if (curLevel == 0) {
			anw.setErrCode(ProtoBasis.eErrorCode.NO_SUCH_SKILL);
			return;
		}
		int nextLevel = curLevel + 1;
		UpgradeSkillCfg.Row row = UpgradeSkillCfg.getInst().getCfg(nextLevel);
		if (row == null) {
			anw.setErrCode(ProtoBasis.eErrorCode.REACH_CEILING);
			return;
		}
		if (level < row.petLevel) {
			anw.setErrCode(ProtoBasis.eErrorCode.NEED_HIGHER_LEVEL);
			return;
		}
		if (!owner.isResEnough(1, row.goldCost)) {
			anw.setErrCode(ProtoBasis.eErrorCode.NOT_ENOUGH_GOLD);
			return;
		}
		skills.put(skillNo, nextLevel);
		owner.addRes(1, -row.goldCost);
		
		PetService.savePetSkill(this, skillNo);
	}
	
	/**
	 * Passes the procedure to Trove's forEachEntry, which stops early when the procedure returns
	 * false.
	 */
	public void foreachSkill(TIntIntProcedure procedure) {
		skills.forEachEntry(procedure);
	}
	
	/**
	 * For each base key in the affine row of this pet's combat mode, adds m[key]*scale+trans to
	 * dm[key+8]; e.g. m[0] 20, scale 1.5, trans 2 adds 32 to dm[8]. The translation is added even
	 * when m has no value for that key.
	 */
	private void calcDerivedAttrs(TIntFloatMap m, TIntFloatMap dm) {
		int amType = this.getActorType();
		AttrAffine.Row aa = AttrAffine.getInst().get(amType);
		for (int key : aa.scale.keys()) {
			int to = key + 8;
			float val = m.get(key) * aa.scale.get(key) + aa.trans.get(key);
			dm.put(to, dm.get(to)+val);
		}
	}
	
	/**
	 * 获取结果属性值
	 */
	public TIntFloatMap getSettledAttrs() {
		// When the flag is clear the cache is returned as is; otherwise every eAttrType slot is
		// reset to 0 and the stages below add up in order, each later stage seeing the earlier
		// results.
		if (!isAttrsOutdated) return attrSlots;
		ActorAttrCfg ac = ActorAttrCfg.getInst();
		attrSlots.clear();
		for (ProtoPlayer.eAttrType at: ProtoPlayer.eAttrType.values()) {
			attrSlots.put(at.getNumber(), 0);
		}
		ActorAttrCfg.Row row = ac.getCfg(this.cfgNo);
		
		//等级（属性）
		for (int key : row.attrs.keys()) {
			// Base attributes scale with level: a per-level value of 10 at level 5 gives 50.
			attrSlots.adjustValue(key, row.attrs.get(key)*this.level);
		}
		System.out.println("accum level: "+attrSlots);
		//潜力（属性加成）
		attrSlots.adjustValue(0,	1 * this.growth);
		attrSlots.adjustValue(2, 	1 * this.growth); 
		attrSlots.adjustValue(1,	1 * this.growth);
		attrSlots.adjustValue(3,	1 * this.growth);
		
		// Slots 4 to 6 get growth times 0, so growth raises only slots 0 to 3, by one point per
		// growth each.
		attrSlots.adjustValue(4,	0 * this.growth);
		attrSlots.adjustValue(5, 	0 * this.growth);
		attrSlots.adjustValue(6,	0 * this.growth);
		
		System.out.println("accum growth: "+attrSlots);
		//护符（属性）
		for (TIntIntIterator iter = amulets.iterator(); iter.hasNext(); ) {
			iter.advance();
			// Slots left at 0 or with no config row add nothing.
			ItemAttrCfg.Row iar = ItemAttrCfg.getInst().getAttr(iter.value());
			if (iar==null) continue;
			for (int key : iar.attrs.keys()) {
				attrSlots.adjustValue(key, iar.attrs.get(key));				
			}
		}
		System.out.println("accum amulets: "+attrSlots);
		//装备（属性）
		TIntIntMap suits = new TIntIntHashMap();
		// Item attributes are summed while pieces are counted per suit id; suit 0 means the item
		// belongs to no suit.
		for (ItemInfo item : armedItems.valueCollection()) {
			TIntFloatMap m = item.getAttrs();
			for (int key : m.keys()) {
				attrSlots.adjustValue(key, m.get(key));
			}
			ItemAttrCfg.Row iar = ItemAttrCfg.getInst().getAttr(item.getCfgNo());
			if (iar.suit==0) continue;
			suits.adjustOrPutValue(iar.suit, 1, 1);
		}
		System.out.println("accum equips: "+attrSlots);
		//套装（属性）
		for (TIntIntIterator iter = suits.iterator(); iter.hasNext(); ) {
			iter.advance();
			Map<Integer, TIntIntMap> attrMap = ItemSuitCfg.getInst().getRow(iter.key());
			if (attrMap==null) continue;
			Set<Map.Entry<Integer, TIntIntMap>> entries = attrMap.entrySet();
			for (Map.Entry<Integer, TIntIntMap> entry : entries) {
				// The break assumes thresholds come in ascending order, so every tier up to the
				// piece count applies: with 3 pieces and tiers at 2 and 4, only tier 2's bonus is
				// added.
				if (iter.value() < entry.getKey()) {
					break;
				} else {
					TIntIntMap m = entry.getValue();
					for (int key : m.keys()) {
						attrSlots.adjustValue(key, m.get(key));
					}
				}
			}
		}
		
		System.out.println("accum suit equips: "+attrSlots);
		//派生属性
		calcDerivedAttrs(attrSlots, attrSlots);
		System.out.println("calculate derived attrs: "+attrSlots);
		// Without an owner the flag is never cleared, so each call recomputes and the lineup,
		// skill and owner stages are skipped.
		if (owner==null) return attrSlots;
		//阵容加成（若满足条件）
		int sn = owner.getPosInLineup(this.id);
		LineupBonusCfg lbg = LineupBonusCfg.getInst();
		// The row is chosen by the pet's lineup position; each of its two attributes is scaled by
		// 1+bonus/100 when it reaches its condition, e.g. 200 with bonus 15 becomes 230. This runs
		// after derived attributes, so it scales those too.
		LineupBonusCfg.Row lbr = lbg.get(sn);
		if (lbr != null) {
			float val = attrSlots.get(lbr.attr1);
			if (val >= lbr.cond1) {
				float nv = val * (1 + lbr.bonus1 / 100.0F);
				attrSlots.put(lbr.attr1, nv);
			}
			val = attrSlots.get(lbr.attr2);
			if (val >= lbr.cond2) {
				float nv = val * (1 + lbr.bonus2 / 100.0F);
				attrSlots.put(lbr.attr2, nv);
			}
		}
		System.out.println("accum lineup: "+attrSlots);
		// 技能额外属性加成
		TIntFloatMap skillTmp = new TIntFloatHashMap();
		// Each skill with a bonus attribute puts coef2 times its level into a temporary map, and
		// only the derived values computed from that map (key+8) reach attrSlots.
		for (int skillCfgNo : skills.keys()) {
			Map.Entry<Boolean, Integer> cg = ActorSkillCfg.getInst().getBonusAttrType(skillCfgNo);
			if (!cg.getKey()) continue;
			ActorSkillCfg.Row skillRow = ActorSkillCfg.getInst().get(skillCfgNo);
			float bonus = skillRow.coef2 * skills.get(skillCfgNo);
			skillTmp.adjustOrPutValue(cg.getValue(), bonus, bonus);
		}
		TIntFloatMap dm = new TIntFloatHashMap();
		calcDerivedAttrs(skillTmp, dm);
		for (int aType : dm.keys()) {
			attrSlots.adjustValue(aType, dm.get(aType));
		}
		System.out.println("from skill: "+dm);
		System.out.println("accum skill: "+attrSlots);
		
		//战队属性加成
		TIntFloatMap om = owner.getSettledAttrs();
		// The owner's settled attributes go through this pet's affine row, and only the derived
		// results are added.
		TIntFloatMap od = new TIntFloatHashMap();
		calcDerivedAttrs(om, od);
		System.out.println("from owner: "+om);
		System.out.println("owner derived: "+od);
		for (int key : od.keys()) {
			attrSlots.adjustValue(key, od.get(key));
		}
		System.out.println("accum owner: "+attrSlots);
		// The flag is cleared only after the full computation with an owner.
		this.setAttrsOutdated(false);
		
		return attrSlots;
	}
	
	public boolean isRangedType() {
		return ActorAttrCfg.getInst().getCfg(cfgNo).isRangedType();
	}
	
	public int getActorType() {
		return ActorAttrCfg.getInst().getCfg(cfgNo).combatMode;
	}
	
	public void setAttrsOutdated(boolean isOutdated) {
		this.isAttrsOutdated = isOutdated;
	}
}
