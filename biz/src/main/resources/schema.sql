-- 启动时执行：每个需要保存的pojo一张表，表名和列名为类名和属性名的下划线形式

CREATE TABLE IF NOT EXISTS b_account (
	account_id VARCHAR(32) NOT NULL PRIMARY KEY,
	code VARCHAR(8),
	mobile VARCHAR(20),
	password VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS b_user (
	user_id VARCHAR(32) NOT NULL PRIMARY KEY,
	account_id VARCHAR(32),
	company_id VARCHAR(32),
	company_name VARCHAR(100),
	name VARCHAR(50),
	code VARCHAR(8),
	mobile VARCHAR(20),
	email VARCHAR(100),
	is_admin BOOLEAN,
	status INT,
	source VARCHAR(20),
	role_id VARCHAR(32),
	role_name VARCHAR(50),
	dept_id VARCHAR(32),
	department VARCHAR(100),
	is_delete BOOLEAN DEFAULT FALSE,
	login_time TIMESTAMP,
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS b_role (
	role_id VARCHAR(32) NOT NULL PRIMARY KEY,
	company_id VARCHAR(32),
	role_name VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS b_department (
	dept_id VARCHAR(32) NOT NULL PRIMARY KEY,
	company_id VARCHAR(32),
	dept_name VARCHAR(100),
	parent_dept_id VARCHAR(32),
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS b_user_guide (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	user_id VARCHAR(32),
	guide_type VARCHAR(20),
	step INT
);

-- 成员的年度目标
CREATE TABLE IF NOT EXISTS b_user_target (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	user_id VARCHAR(32),
	target_year INT,
	module_type VARCHAR(30),
	cycle VARCHAR(20),
	target INT,
	create_user_id VARCHAR(32),
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS c_invite_log (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	user_id VARCHAR(32),
	company_id VARCHAR(32),
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS c_resource_set (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	user_id VARCHAR(32),
	industry_type VARCHAR(500),
	province VARCHAR(500)
);

-- 客户、联系人、项目、服务记录和拜访报告的参与人
CREATE TABLE IF NOT EXISTS c_customer_share (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	customer_id VARCHAR(32),
	user_id VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS c_contacts_share (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	contacts_id VARCHAR(32),
	user_id VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS c_opportunity_share (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	opportunity_id VARCHAR(32),
	user_id VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS c_service_share (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	service_id VARCHAR(32),
	user_id VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS c_communication_share (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	communication_id VARCHAR(32),
	user_id VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS w_user (
	open_id VARCHAR(64) NOT NULL PRIMARY KEY,
	bind_user_id VARCHAR(32),
	is_subscribe BOOLEAN,
	subscribe_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS w_qr_code (
	id VARCHAR(36) NOT NULL PRIMARY KEY,
	user_id VARCHAR(32),
	scene_id INT,
	qr_url VARCHAR(500),
	image_url VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS b_user_login_log (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	user_id VARCHAR(32),
	ip VARCHAR(50),
	login_time TIMESTAMP
);

-- 短信验证码
CREATE TABLE IF NOT EXISTS b_captcha (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	app VARCHAR(20),
	code VARCHAR(8),
	mobile VARCHAR(20),
	captcha VARCHAR(10),
	create_time TIMESTAMP,
	used BOOLEAN
);

CREATE TABLE IF NOT EXISTS log_visit (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	ip VARCHAR(50),
	sessionid VARCHAR(100),
	user_cookie VARCHAR(4000),
	user_agent VARCHAR(1000),
	reffer_keywords VARCHAR(500),
	decode_keywords VARCHAR(500),
	time_in TIMESTAMP,
	time_out TIMESTAMP
);

CREATE TABLE IF NOT EXISTS user_reg_session (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	user_id VARCHAR(32),
	session_id VARCHAR(100),
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS experience_user_email (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	email VARCHAR(100),
	session_id VARCHAR(100),
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS email_read_record (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	reader VARCHAR(100),
	email_id VARCHAR(32),
	read_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS advise (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	contact_info VARCHAR(200),
	advise VARCHAR(2000),
	create_time TIMESTAMP
);
