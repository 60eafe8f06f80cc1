-- Schema of the game database (MariaDB / MySQL dialect).
-- Load it into the game DB, e.g.: mariadb game < sql/game.sql
-- Table names are case-sensitive on Linux: keep the exact case used in the Java SQL.
--
-- Derived from the SQL in game/persist (PlayerService, ItemService, PetService, LegionService,
-- SysService, TradeService). Conventions:
--   * ids made by IdGen / player ids / pet ids / item ids / legion ids -> BIGINT (setLong/getLong)
--   * ints bound through setInt/getInt -> INT; booleans (setBoolean/getBoolean) -> TINYINT(1)
--   * item and pet attributes are bound with setFloat and read with getFloat -> FLOAT
--   * dates are bound with setTimestamp -> DATETIME (not TIMESTAMP: no 2038 limit, no implicit
--     ON UPDATE CURRENT_TIMESTAMP, and new Date(0) is accepted). Date columns are NULLable,
--     because DbHelper binds a null Date as SQL NULL (e.g. lastArenaFightTime before any fight).
--   * protobuf bytes (setBytes/getBytes) -> MEDIUMBLOB
--   * every table whose statement uses ON DUPLICATE KEY UPDATE has a PRIMARY KEY on exactly the
--     identifying columns of that INSERT, so the upsert updates instead of adding a row.

-- PlayerService.savePlayer / queryPlayer / queryLivelyPlayerIds / queryAllPlayerNames /
-- queryAllPlayerIds / updatePlayerBasicInfo / updatePlayerName.
-- name is deliberately not UNIQUE: World checks names with an exact (case-sensitive) HashMap, so
-- "Bob" and "bob" are both accepted; a unique key under a _ci collation would reject the second
-- INSERT. The code sets no length limit on names.
CREATE TABLE IF NOT EXISTS Player (
  id                  BIGINT       NOT NULL,
  userId              INT          NOT NULL DEFAULT 0,
  name                VARCHAR(255) NOT NULL DEFAULT '',
  cfgNo               INT          NOT NULL DEFAULT 0,
  gender              INT          NOT NULL DEFAULT 0,
  createTime          DATETIME     NULL DEFAULT NULL,
  lastAccess          DATETIME     NULL DEFAULT NULL,
  level               INT          NOT NULL DEFAULT 0,
  vipLevel            INT          NOT NULL DEFAULT 0,
  xp                  INT          NOT NULL DEFAULT 0,
  vigor               INT          NOT NULL DEFAULT 0,
  glory               INT          NOT NULL DEFAULT 0,
  arenaFightRemainNum INT          NOT NULL DEFAULT 0,
  lastArenaFightTime  DATETIME     NULL DEFAULT NULL,
  PRIMARY KEY (id),
  KEY idx_player_userId (userId),
  KEY idx_player_lastAccess (lastAccess)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PlayerService.savePlayer (INSERT) / updatePlayerRes (UPDATE ... WHERE playerId) / queryResForPlayer.
-- res1 = gold (virtual coin), res2 = diamond (real coin).
CREATE TABLE IF NOT EXISTS PlayerRes (
  playerId  BIGINT NOT NULL,
  res1      INT    NOT NULL DEFAULT 0,
  res2      INT    NOT NULL DEFAULT 0,
  accumRes1 INT    NOT NULL DEFAULT 0,
  accumRes2 INT    NOT NULL DEFAULT 0,
  PRIMARY KEY (playerId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PlayerService.saveQuest / updatePlayerQuest (WHERE id) / queryQuests (WHERE playerId AND status < 3).
-- status: eQuestStatus number; typeId: eQuestType number.
CREATE TABLE IF NOT EXISTS Quest (
  id          BIGINT   NOT NULL,
  cfgNo       INT      NOT NULL DEFAULT 0,
  playerId    BIGINT   NOT NULL,
  typeId      INT      NOT NULL DEFAULT 0,
  progress    INT      NOT NULL DEFAULT 0,
  lastRefresh DATETIME NULL DEFAULT NULL,
  status      INT      NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY idx_quest_player_status (playerId, status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PlayerService.saveBattle (INSERT with result 0) / updateBattle (SET result, ground, inputs,
-- outcome WHERE id). ground/inputs/outcome are filled only by the UPDATE, so they are NULLable.
-- location is Utils.mix(m, n) (an int). defenderId is a player id (arena) or an NPC number (PvE).
CREATE TABLE IF NOT EXISTS Battle (
  id           BIGINT     NOT NULL,
  typeId       INT        NOT NULL DEFAULT 0,
  challengerId BIGINT     NOT NULL DEFAULT 0,
  defenderId   BIGINT     NOT NULL DEFAULT 0,
  seed         INT        NOT NULL DEFAULT 0,
  engageTime   DATETIME   NULL DEFAULT NULL,
  location     INT        NOT NULL DEFAULT 0,
  result       INT        NOT NULL DEFAULT 0,
  military     MEDIUMBLOB NULL,
  ground       MEDIUMBLOB NULL,
  inputs       MEDIUMBLOB NULL,
  outcome      MEDIUMBLOB NULL,
  PRIMARY KEY (id),
  KEY idx_battle_challenger (challengerId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PlayerService.saveScene (upsert on playerId + location) / queryScene.
-- location is Utils.mix(m, n); x holds the star count.
CREATE TABLE IF NOT EXISTS PlayerTrail (
  playerId      BIGINT     NOT NULL,
  location      INT        NOT NULL,
  x             INT        NOT NULL DEFAULT 0,
  lastTravel    DATETIME   NULL DEFAULT NULL,
  remainNum     INT        NOT NULL DEFAULT 0,
  resetNum      INT        NOT NULL DEFAULT 0,
  isEnabled     TINYINT(1) NOT NULL DEFAULT 0,
  lastResetTime DATETIME   NULL DEFAULT NULL,
  PRIMARY KEY (playerId, location)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PlayerService.saveMail (Mailbox row) / queryMail (SELECT b.* ... JOIN Mailbox b ON a.mailId = b.id).
-- mailBin is the serialized NetMail (subject, content, attachments). The code limits neither
-- subject nor content length.
CREATE TABLE IF NOT EXISTS Mailbox (
  id       BIGINT       NOT NULL,
  senderId BIGINT       NOT NULL DEFAULT 0,
  sendTime DATETIME     NULL DEFAULT NULL,
  title    VARCHAR(255) NULL DEFAULT NULL,
  content  TEXT         NULL,
  mailType INT          NOT NULL DEFAULT 0,
  mailBin  MEDIUMBLOB   NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PlayerService.saveMail (batched INSERT, no ON DUPLICATE) / updateMailAsRead (WHERE mailId AND
-- playerId) / queryMail (WHERE playerId AND status = 0). status 0 = unread, 1 = read.
-- (mailId, playerId) is indexed but NOT unique: World does not de-duplicate the "to" names of a
-- player mail, so the same recipient can appear twice in one batch; a unique key would make that
-- batch fail. Duplicate rows are harmless (PlayerInfo keys mails by id; the UPDATE marks both).
-- id is a surrogate key the code never names (AUTO_INCREMENT).
CREATE TABLE IF NOT EXISTS MailRecipient (
  id          BIGINT NOT NULL AUTO_INCREMENT,
  mailId      BIGINT NOT NULL,
  playerId    BIGINT NOT NULL,
  status      INT    NOT NULL DEFAULT 0,
  forwarderId BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY idx_mailrecipient_mail_player (mailId, playerId),
  KEY idx_mailrecipient_player_status (playerId, status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PlayerService.saveFriendship (upsert on playerId + friendId) / queryFriendship.
-- Rows are directional (player -> friend).
CREATE TABLE IF NOT EXISTS Friendship (
  playerId BIGINT NOT NULL,
  friendId BIGINT NOT NULL,
  status   INT    NOT NULL DEFAULT 0,
  PRIMARY KEY (playerId, friendId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PlayerService.saveModule (upsert on playerId + moduleId) / queryModule.
CREATE TABLE IF NOT EXISTS PlayerModule (
  playerId BIGINT NOT NULL,
  moduleId INT    NOT NULL,
  status   INT    NOT NULL DEFAULT 0,
  PRIMARY KEY (playerId, moduleId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PlayerService.saveZodiac (upsert on playerId + zodiacId) / queryZodiac. zodiacId: eZodiacSign number.
CREATE TABLE IF NOT EXISTS PlayerZodiac (
  playerId    BIGINT     NOT NULL,
  zodiacId    INT        NOT NULL,
  level       INT        NOT NULL DEFAULT 0,
  isActivated TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (playerId, zodiacId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PlayerService.saveStrengthenInfo (upsert on playerId + itemKind) / queryStrengthenInfo.
CREATE TABLE IF NOT EXISTS ItemKindStrengthen (
  playerId BIGINT NOT NULL,
  itemKind INT    NOT NULL,
  level    INT    NOT NULL DEFAULT 0,
  PRIMARY KEY (playerId, itemKind)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PlayerService.saveStartLineup (batched upsert on playerId + pos) / queryStartLineup.
CREATE TABLE IF NOT EXISTS StartLineup (
  playerId BIGINT NOT NULL,
  pos      INT    NOT NULL,
  petId    BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (playerId, pos)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PlayerService.saveActivity (upsert on playerId + activityId + contentId) / queryActivity.
-- status: eQuestStatus number.
CREATE TABLE IF NOT EXISTS PlayerActivity (
  playerId        BIGINT   NOT NULL,
  activityId      INT      NOT NULL,
  contentId       INT      NOT NULL,
  status          INT      NOT NULL DEFAULT 0,
  lastAchieveTime DATETIME NULL DEFAULT NULL,
  lastFinishTime  DATETIME NULL DEFAULT NULL,
  x               INT      NOT NULL DEFAULT 0,
  PRIMARY KEY (playerId, activityId, contentId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PlayerService.saveVipReward (upsert on playerId + vipLevel) / queryVipReward.
CREATE TABLE IF NOT EXISTS VipReward (
  playerId    BIGINT     NOT NULL,
  vipLevel    INT        NOT NULL,
  hasReceived TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (playerId, vipLevel)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PlayerService.saveRanking (plain INSERT: a clash on theOrder fails) / swapRanking / queryArenaRanking.
-- playerId must NOT be unique: swapRanking swaps two rows' playerIds in one multi-table UPDATE
-- (a JOIN b ... SET a.playerId=b.playerId, b.playerId=a.playerId), which passes through a state
-- where both rows hold the same playerId. It must not be part of the primary key either
-- (MariaDB refuses to update a PK column of a table joined to itself).
CREATE TABLE IF NOT EXISTS ArenaRanking (
  theOrder INT    NOT NULL,
  playerId BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (theOrder),
  KEY idx_arenaranking_player (playerId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ItemService.saveItem (upsert on id) / updateItemAttrs / queryKnapsack / queryEquips / deleteItem.
-- ownerId is a player id (knapsack) or a pet id (equipment on the pet). Attribute slot 7 has no column.
CREATE TABLE IF NOT EXISTS Item (
  id         BIGINT     NOT NULL,
  cfgNo      INT        NOT NULL DEFAULT 0,
  ownerId    BIGINT     NOT NULL DEFAULT 0,
  stackNum   INT        NOT NULL DEFAULT 0,
  level      INT        NOT NULL DEFAULT 0,
  isValid    TINYINT(1) NOT NULL DEFAULT 1,
  consti     FLOAT      NOT NULL DEFAULT 0,
  intell     FLOAT      NOT NULL DEFAULT 0,
  streng     FLOAT      NOT NULL DEFAULT 0,
  endura     FLOAT      NOT NULL DEFAULT 0,
  crit       FLOAT      NOT NULL DEFAULT 0,
  precis     FLOAT      NOT NULL DEFAULT 0,
  dodge      FLOAT      NOT NULL DEFAULT 0,
  hp         FLOAT      NOT NULL DEFAULT 0,
  matk       FLOAT      NOT NULL DEFAULT 0,
  patk       FLOAT      NOT NULL DEFAULT 0,
  defense    FLOAT      NOT NULL DEFAULT 0,
  critRate   FLOAT      NOT NULL DEFAULT 0,
  precisRate FLOAT      NOT NULL DEFAULT 0,
  dodgeRate  FLOAT      NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY idx_item_owner_valid (ownerId, isValid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ItemService.saveAmulets / updateAmuletState (upsert on petId + slot) / queryAmulets.
CREATE TABLE IF NOT EXISTS EmbeddedAmulets (
  petId BIGINT NOT NULL,
  slot  INT    NOT NULL,
  cfgNo INT    NOT NULL DEFAULT 0,
  PRIMARY KEY (petId, slot)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PetService.savePet (upsert on id, isValid written TRUE) / queryPets (WHERE ownerId AND isValid = TRUE).
CREATE TABLE IF NOT EXISTS Pet (
  id              BIGINT     NOT NULL,
  cfgNo           INT        NOT NULL DEFAULT 0,
  ownerId         BIGINT     NOT NULL DEFAULT 0,
  level           INT        NOT NULL DEFAULT 0,
  xp              INT        NOT NULL DEFAULT 0,
  growth          INT        NOT NULL DEFAULT 0,
  isChief         TINYINT(1) NOT NULL DEFAULT 0,
  isValid         TINYINT(1) NOT NULL DEFAULT 1,
  isInStartLineup TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY idx_pet_owner_valid (ownerId, isValid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PetService.queryPetAttr only (SELECT * WHERE petId). No statement in the code writes this
-- table, so every attribute has a default.
CREATE TABLE IF NOT EXISTS PetAttr (
  petId      BIGINT NOT NULL,
  consti     FLOAT  NOT NULL DEFAULT 0,
  intell     FLOAT  NOT NULL DEFAULT 0,
  streng     FLOAT  NOT NULL DEFAULT 0,
  endura     FLOAT  NOT NULL DEFAULT 0,
  crit       FLOAT  NOT NULL DEFAULT 0,
  precis     FLOAT  NOT NULL DEFAULT 0,
  dodge      FLOAT  NOT NULL DEFAULT 0,
  hp         FLOAT  NOT NULL DEFAULT 0,
  matk       FLOAT  NOT NULL DEFAULT 0,
  patk       FLOAT  NOT NULL DEFAULT 0,
  defense    FLOAT  NOT NULL DEFAULT 0,
  critRate   FLOAT  NOT NULL DEFAULT 0,
  precisRate FLOAT  NOT NULL DEFAULT 0,
  dodgeRate  FLOAT  NOT NULL DEFAULT 0,
  PRIMARY KEY (petId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PetService.savePetSkill / savePetSkills (upsert on petId + skill) / queryPetSkill.
CREATE TABLE IF NOT EXISTS PetSkill (
  petId BIGINT NOT NULL,
  skill INT    NOT NULL,
  level INT    NOT NULL DEFAULT 0,
  PRIMARY KEY (petId, skill)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- LegionService.saveLegion (plain INSERT) / updateLegion (WHERE id) / queryLegions (WHERE status = 1).
-- status: eLegionStatus number (1 = valid). The poster is limited to < 40 chars by World; the
-- name has no limit in the code.
CREATE TABLE IF NOT EXISTS Legion (
  id             BIGINT       NOT NULL,
  name           VARCHAR(255) NOT NULL DEFAULT '',
  poster         VARCHAR(255) NULL DEFAULT NULL,
  level          INT          NOT NULL DEFAULT 0,
  minCombatPower INT          NOT NULL DEFAULT 0,
  status         INT          NOT NULL DEFAULT 0,
  res1           INT          NOT NULL DEFAULT 0,
  res2           INT          NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY idx_legion_status (status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- LegionService.saveLegionMember (upsert on legionId + playerId) / updateMembers / queryMembers /
-- swapPosition (self-join UPDATE that swaps pos; pos is therefore not part of the key).
-- pos: eLegionPosition number; relation: eLegionRelation number (1 = agreed, 3 = pending).
CREATE TABLE IF NOT EXISTS LegionMember (
  legionId   BIGINT NOT NULL,
  playerId   BIGINT NOT NULL,
  pos        INT    NOT NULL DEFAULT 0,
  relation   INT    NOT NULL DEFAULT 0,
  accContrib INT    NOT NULL DEFAULT 0,
  curContrib INT    NOT NULL DEFAULT 0,
  PRIMARY KEY (legionId, playerId),
  KEY idx_legionmember_player (playerId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- LegionService.saveLegionStore (both forms: upsert on legionId + itemCfgNo) / queryStore.
CREATE TABLE IF NOT EXISTS LegionStore (
  legionId  BIGINT NOT NULL,
  itemCfgNo INT    NOT NULL,
  remainNum INT    NOT NULL DEFAULT 0,
  PRIMARY KEY (legionId, itemCfgNo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- TradeService.saveBuy / saveSell (INSERT only; id from World's IdGen). The side not involved is 0.
CREATE TABLE IF NOT EXISTS TradingRecord (
  id        BIGINT   NOT NULL,
  buyer     BIGINT   NOT NULL DEFAULT 0,
  seller    BIGINT   NOT NULL DEFAULT 0,
  itemId    BIGINT   NOT NULL DEFAULT 0,
  itemCfgNo INT      NOT NULL DEFAULT 0,
  volume    INT      NOT NULL DEFAULT 0,
  amount    INT      NOT NULL DEFAULT 0,
  tradeTime DATETIME NULL DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysService.saveCmdTimeConsuming (upsert on cmdType; counters replaced by running totals).
CREATE TABLE IF NOT EXISTS StatCommand (
  cmdType INT    NOT NULL,
  counter INT    NOT NULL DEFAULT 0,
  sumTime BIGINT NOT NULL DEFAULT 0,
  sumSize BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (cmdType)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
