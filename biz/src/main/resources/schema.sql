-- 启动时执行：每个需要保存的pojo一张表，表名和列名为类名和属性名的下划线形式

CREATE TABLE IF NOT EXISTS b_account (
	account_id VARCHAR(32) NOT NULL PRIMARY KEY,
	password VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS b_user (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	account_id VARCHAR(32)
);
