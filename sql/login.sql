-- Schema of the login database (MariaDB / MySQL dialect).
-- Load it into the login DB, e.g.: mariadb login < sql/login.sql
-- Table names are case-sensitive on Linux: keep the exact case used in the Java SQL.
-- The game server reaches this DB through DbConnPoolManager.getLoginDbConn(); no statement joins
-- it with the game DB.

-- Recharge orders. Used by TradeService (game server):
--   askForOrder:         INSERT INTO RechargeTrace(orderMoney, orderStatus, platformId, rechargeTime,
--                        serverId, userId, playerId, playerLevel, playerMission, phoneOs,
--                        rechargeScheme) with Statement.RETURN_GENERATED_KEYS; the order id handed
--                        to the client is getGeneratedKeys() -> the AUTO_INCREMENT orderId below.
--                        orderStatus is written 0 (order asked for).
--   updateRechargeOrder: UPDATE RechargeTrace SET goodsCount=?, orderStatus=3, rechargeTime=?
--                        WHERE orderId=?   (OK only if exactly one row matched).
-- goodsCount is not in the INSERT, hence its default. playerMission is cut to 100 chars by the code.
CREATE TABLE IF NOT EXISTS RechargeTrace (
  orderId        BIGINT       NOT NULL AUTO_INCREMENT,
  orderMoney     INT          NOT NULL DEFAULT 0,
  orderStatus    INT          NOT NULL DEFAULT 0,
  platformId     INT          NOT NULL DEFAULT 0,
  rechargeTime   DATETIME     NULL DEFAULT NULL,
  serverId       INT          NOT NULL DEFAULT 0,
  userId         INT          NOT NULL DEFAULT 0,
  playerId       BIGINT       NOT NULL DEFAULT 0,
  playerLevel    INT          NOT NULL DEFAULT 0,
  playerMission  VARCHAR(100) NOT NULL DEFAULT '',
  phoneOs        INT          NOT NULL DEFAULT 0,
  rechargeScheme INT          NOT NULL DEFAULT 0,
  goodsCount     INT          NOT NULL DEFAULT 0,
  PRIMARY KEY (orderId),
  KEY idx_rechargetrace_player (playerId),
  KEY idx_rechargetrace_user (userId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Game server list, read by login/persist/ServerConfigService.queryServerList() (for
-- login/config/GameServerInfo.reload), one row per game server, mapped to
-- common/domain/basic/ServerConfigInfo.
--   Table:   ServerConfig
--   Columns: serverId INT  (primary key; the game server's own id, GameServerConfig.getTheServerId(),
--                           the same number written to RechargeTrace.serverId and to the
--                           last-server key in Redis)
--            name     VARCHAR(64)  (name shown to players)
--            ip       VARCHAR(64)  (address clients connect to, IPv4/IPv6 literal or host name)
--            port     INT          (game server's TCP port)
--            status   INT          (0 = closed/maintenance, 1 = open)
--   ServerConfigInfo: getServerId() int, getName() String, getIp() String, getPort() int,
--   getStatus() int (plus setters).
--   Suggested query: SELECT serverId, name, ip, port, status FROM ServerConfig ORDER BY serverId
--   (GameServerInfo.reload reverses the returned list, so the newest server comes first).
CREATE TABLE IF NOT EXISTS ServerConfig (
  serverId INT         NOT NULL,
  name     VARCHAR(64) NOT NULL DEFAULT '',
  ip       VARCHAR(64) NOT NULL DEFAULT '',
  port     INT         NOT NULL DEFAULT 0,
  status   INT         NOT NULL DEFAULT 1,
  PRIMARY KEY (serverId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
