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
	wechat_openid VARCHAR(64),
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

CREATE TABLE IF NOT EXISTS c_customer (
	customer_id VARCHAR(32) NOT NULL PRIMARY KEY,
	company_id VARCHAR(32),
	customer_name VARCHAR(200),
	phone VARCHAR(100),
	address VARCHAR(500),
	province VARCHAR(50),
	city VARCHAR(50),
	area VARCHAR(50),
	website VARCHAR(200),
	description VARCHAR(2000),
	create_type VARCHAR(20),
	charge_user_id VARCHAR(32),
	charge_user_name VARCHAR(50),
	is_delete BOOLEAN DEFAULT FALSE,
	create_user_id VARCHAR(32),
	create_time TIMESTAMP,
	customer_type VARCHAR(100),
	source VARCHAR(50),
	employee_number VARCHAR(50),
	remark VARCHAR(2000),
	update_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS c_contacts (
	contacts_id VARCHAR(32) NOT NULL PRIMARY KEY,
	company_id VARCHAR(32),
	customer_id VARCHAR(32),
	customer_name VARCHAR(200),
	name VARCHAR(100),
	department VARCHAR(100),
	position VARCHAR(100),
	mobile VARCHAR(100),
	phone VARCHAR(100),
	email VARCHAR(200),
	qq VARCHAR(50),
	wechat VARCHAR(50),
	remark VARCHAR(2000),
	image VARCHAR(500),
	important INT,
	create_type VARCHAR(20),
	charge_user_id VARCHAR(32),
	charge_user_name VARCHAR(50),
	is_delete BOOLEAN DEFAULT FALSE,
	create_user_id VARCHAR(32),
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS c_communication (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	company_id VARCHAR(32),
	user_id VARCHAR(32),
	user_name VARCHAR(50),
	customer_id VARCHAR(32),
	customer_name VARCHAR(200),
	contacts_id VARCHAR(500),
	contacts_name VARCHAR(500),
	theme VARCHAR(200),
	content VARCHAR(4000),
	comm_type VARCHAR(50),
	comm_time TIMESTAMP,
	comm_start_time TIMESTAMP,
	comm_end_time TIMESTAMP,
	next_plan VARCHAR(2000),
	next_plan_time TIMESTAMP,
	plan_remaid BOOLEAN DEFAULT FALSE,
	is_draft BOOLEAN DEFAULT FALSE,
	is_delete BOOLEAN DEFAULT FALSE,
	create_time TIMESTAMP
);

-- 商机和售后服务记录（OpportunityController, ServiceController；客户和联系人页面也统计和关联）
CREATE TABLE IF NOT EXISTS c_opportunity (
	opportunity_id VARCHAR(32) NOT NULL PRIMARY KEY,
	company_id VARCHAR(32),
	customer_id VARCHAR(32),
	contacts_id VARCHAR(500),
	charge_user_id VARCHAR(32),
	is_delete BOOLEAN DEFAULT FALSE,
	create_time TIMESTAMP,
	customer_name VARCHAR(200),
	contacts_name VARCHAR(500),
	project VARCHAR(200),
	progress VARCHAR(50),
	amt_type VARCHAR(20),
	amt_range_begin VARCHAR(50),
	amt_range_end VARCHAR(50),
	expected_closing_date TIMESTAMP,
	important INT,
	charge_user_name VARCHAR(50),
	update_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS c_service (
	service_id VARCHAR(32) NOT NULL PRIMARY KEY,
	company_id VARCHAR(32),
	customer_id VARCHAR(32),
	charge_user_id VARCHAR(32),
	is_delete BOOLEAN DEFAULT FALSE,
	create_time TIMESTAMP,
	customer_name VARCHAR(200),
	title VARCHAR(200),
	status VARCHAR(50),
	post_date TIMESTAMP,
	finish_date TIMESTAMP,
	important INT,
	content VARCHAR(4000),
	charge_user_name VARCHAR(50),
	update_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS w_user (
	wuser_id VARCHAR(32) NOT NULL PRIMARY KEY,
	open_id VARCHAR(64) NOT NULL UNIQUE,
	nick_name VARCHAR(100),
	head_image VARCHAR(500),
	sex INT,
	city VARCHAR(50),
	country VARCHAR(50),
	province VARCHAR(50),
	language VARCHAR(20),
	unionid VARCHAR(64),
	remark VARCHAR(200),
	is_subscribe BOOLEAN,
	subscribe_time TIMESTAMP,
	last_subscribe_time TIMESTAMP,
	last_query_type VARCHAR(50),
	last_query_time TIMESTAMP,
	bind_user_id VARCHAR(32),
	bind_user_name VARCHAR(50),
	bind_mobile VARCHAR(20),
	bind_company_id VARCHAR(32),
	bind_company_name VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS w_bind_captcha (
	open_id VARCHAR(64) NOT NULL PRIMARY KEY,
	user_id VARCHAR(32),
	mobile VARCHAR(20),
	captch VARCHAR(10),
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS w_qr_code_log (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	open_id VARCHAR(64),
	wuser_id VARCHAR(32),
	is_subscribe BOOLEAN,
	scene_type VARCHAR(20),
	scene_id VARCHAR(100),
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS w_history (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	from_user VARCHAR(64),
	request_type VARCHAR(50),
	request VARCHAR(4000),
	response VARCHAR(4000),
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS w_image (
	id VARCHAR(36) NOT NULL PRIMARY KEY,
	file_name VARCHAR(100),
	file_path VARCHAR(500),
	from_user VARCHAR(64),
	to_user VARCHAR(64),
	url VARCHAR(500),
	user_id VARCHAR(32),
	open_id VARCHAR(64),
	bak_path VARCHAR(500),
	bak_name VARCHAR(100),
	recognize_str VARCHAR(4000),
	state VARCHAR(10),
	handel_time TIMESTAMP,
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS w_push_history (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	open_id VARCHAR(64),
	push_type VARCHAR(20),
	title VARCHAR(200),
	url VARCHAR(500),
	content VARCHAR(4000),
	push_time TIMESTAMP,
	push_result INT,
	result_msg VARCHAR(500),
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS w_user_action_log (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	open_id VARCHAR(64),
	msg_type VARCHAR(20),
	event VARCHAR(50),
	event_key VARCHAR(200),
	content VARCHAR(4000),
	create_time TIMESTAMP
);

-- 公众号的回复模板：type 为代码取用的类型，reply_keys 为自动回复的关键字（逗号分隔），${...} 为替换的内容
CREATE TABLE IF NOT EXISTS w_return_msg (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	type VARCHAR(50),
	reply_keys VARCHAR(200),
	msg VARCHAR(2000)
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

-- 客户（CUSTOMER）：用户在客户上的任务日程、客户的标签、用户自己的客户标签列表
CREATE TABLE IF NOT EXISTS c_customer_task (
	task_id VARCHAR(32) NOT NULL PRIMARY KEY,
	customer_id VARCHAR(32),
	task VARCHAR(500),
	task_time TIMESTAMP,
	is_finish BOOLEAN DEFAULT FALSE,
	finish_time TIMESTAMP,
	user_id VARCHAR(32),
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS c_customer_tag (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	customer_id VARCHAR(32),
	tag VARCHAR(50),
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS c_customer_user_tag (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	user_id VARCHAR(32),
	tag VARCHAR(50),
	create_time TIMESTAMP
);

-- 联系人（ContactsH5Controller）：任务日程、标签、用户自定义的标签
CREATE TABLE IF NOT EXISTS c_contacts_task (
	task_id VARCHAR(32) NOT NULL PRIMARY KEY,
	contacts_id VARCHAR(32),
	task VARCHAR(500),
	task_time TIMESTAMP,
	is_finish BOOLEAN DEFAULT FALSE,
	user_id VARCHAR(32),
	user_name VARCHAR(50),
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS c_contacts_tag (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	contacts_id VARCHAR(32),
	tag VARCHAR(100),
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS c_contacts_user_tag (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	user_id VARCHAR(32),
	tag VARCHAR(100),
	create_time TIMESTAMP
);

-- 拜访报告的评论、审阅（已读）、草稿箱，邮件收件人记录，工作日志和评论
CREATE TABLE IF NOT EXISTS c_communication_comment (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	comm_id VARCHAR(32),
	user_id VARCHAR(32),
	content VARCHAR(2000),
	is_delete BOOLEAN DEFAULT FALSE,
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS c_communication_review (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	communication_id VARCHAR(32),
	user_id VARCHAR(32),
	create_time TIMESTAMP
);

-- 草稿：每个用户每个模块（COMMUNICATION, NOTES, SUMMARY）每种类型一份
CREATE TABLE IF NOT EXISTS c_draft (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	user_id VARCHAR(32),
	module VARCHAR(20),
	type VARCHAR(50),
	draft VARCHAR(8000),
	update_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS c_mail_log (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	user_id VARCHAR(32),
	type VARCHAR(20),
	mail VARCHAR(200),
	mail_name VARCHAR(100),
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS c_notes (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	company_id VARCHAR(32),
	user_id VARCHAR(32),
	user_name VARCHAR(50),
	title VARCHAR(200),
	type VARCHAR(10),
	summary VARCHAR(4000),
	start_time TIMESTAMP,
	end_time TIMESTAMP,
	is_draft BOOLEAN DEFAULT FALSE,
	is_delete BOOLEAN DEFAULT FALSE,
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS c_notes_comment (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	note_id VARCHAR(32),
	user_id VARCHAR(32),
	content VARCHAR(2000),
	is_delete BOOLEAN DEFAULT FALSE,
	create_time TIMESTAMP
);

-- 首页的最新动态：添加、修改、删除记录时各记一条
CREATE TABLE IF NOT EXISTS b_operate_log (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	company_id VARCHAR(32),
	user_id VARCHAR(32),
	user_name VARCHAR(50),
	module_type VARCHAR(20),
	data_id VARCHAR(32),
	content VARCHAR(500),
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS c_summary_report (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	company_id VARCHAR(32),
	user_id VARCHAR(32),
	user_name VARCHAR(50),
	title VARCHAR(200),
	cycle VARCHAR(20),
	begin_time TIMESTAMP,
	end_time TIMESTAMP,
	summary VARCHAR(4000),
	next_plan VARCHAR(4000),
	other_issue VARCHAR(4000),
	copyemail VARCHAR(200),
	is_delete BOOLEAN DEFAULT FALSE,
	create_time TIMESTAMP
);

-- 群发短信：每个用户每天最多30条
CREATE TABLE IF NOT EXISTS c_sms_use_log (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	user_id VARCHAR(32),
	user_name VARCHAR(50),
	sms_num INT,
	create_time TIMESTAMP
);

-- 商机和售后（OPPORTUNITY, SERVICE）：用户在商机和售后服务记录上的任务日程
CREATE TABLE IF NOT EXISTS c_opportunity_task (
	task_id VARCHAR(32) NOT NULL PRIMARY KEY,
	opportunity_id VARCHAR(32),
	task VARCHAR(500),
	task_time TIMESTAMP,
	is_finish BOOLEAN DEFAULT FALSE,
	finish_time TIMESTAMP,
	user_id VARCHAR(32),
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS c_service_task (
	task_id VARCHAR(32) NOT NULL PRIMARY KEY,
	company_id VARCHAR(32),
	service_id VARCHAR(32),
	service_name VARCHAR(200),
	task VARCHAR(500),
	task_time TIMESTAMP,
	is_finish BOOLEAN DEFAULT FALSE,
	finish_time TIMESTAMP,
	task_user_id VARCHAR(32),
	task_user_name VARCHAR(50),
	create_by_id VARCHAR(32),
	create_by_name VARCHAR(50),
	create_time TIMESTAMP
);

-- 知识库（003_crm 后台管理文章和标签，002_crm 官网显示已发布的文章）
CREATE TABLE IF NOT EXISTS k_knowleage (
	knowleage_id INT AUTO_INCREMENT PRIMARY KEY,
	category_id INT,
	knowleage_title VARCHAR(60) NOT NULL,
	knowleage_content TEXT,
	seo_title VARCHAR(60),
	seo_keyword VARCHAR(120),
	seo_keydesc VARCHAR(300),
	sort INT DEFAULT 0,
	is_release BOOLEAN DEFAULT FALSE,
	create_name VARCHAR(50),
	create_time TIMESTAMP NULL,
	update_time TIMESTAMP NULL,
	is_delete BOOLEAN DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS k_tag (
	tag_id INT AUTO_INCREMENT PRIMARY KEY,
	tag_name VARCHAR(40) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS k_knowleage_tag (
	id INT AUTO_INCREMENT PRIMARY KEY,
	knowleage_id INT NOT NULL,
	tag_id INT NOT NULL,
	is_delete BOOLEAN DEFAULT FALSE
);

-- 推荐客户（003_crm 后台抓取同类公司并推送给客户的负责人，001_com 推送详情页查看）
CREATE TABLE IF NOT EXISTS c_crawle_result (
	result_id VARCHAR(32) NOT NULL PRIMARY KEY,
	company_id VARCHAR(32),
	for_customer_id VARCHAR(32),
	customer_name VARCHAR(200),
	contacts_name VARCHAR(50),
	phone VARCHAR(100),
	address VARCHAR(500),
	industry VARCHAR(100),
	source_url VARCHAR(1000),
	sort_no INT,
	create_time TIMESTAMP,
	is_delete BOOLEAN DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS c_customer_push (
	push_id VARCHAR(32) NOT NULL PRIMARY KEY,
	company_id VARCHAR(32),
	for_user_id VARCHAR(32),
	for_user_name VARCHAR(50),
	for_customer_id VARCHAR(32),
	for_customer_name VARCHAR(200),
	result_id VARCHAR(32),
	customer_name VARCHAR(200),
	contacts_name VARCHAR(50),
	phone VARCHAR(100),
	address VARCHAR(500),
	industry VARCHAR(100),
	push_type VARCHAR(20),
	push_user_id VARCHAR(32),
	push_user_name VARCHAR(50),
	push_time TIMESTAMP,
	is_get BOOLEAN DEFAULT FALSE,
	get_time TIMESTAMP,
	is_usefull BOOLEAN,
	is_careless BOOLEAN,
	reason VARCHAR(500)
);

-- 推送设置（001_com PushController）：每个用户每种推送是否推送
CREATE TABLE IF NOT EXISTS w_push_setting (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	user_id VARCHAR(32),
	push_type_id VARCHAR(32),
	type_name VARCHAR(50),
	is_push BOOLEAN DEFAULT TRUE,
	create_time TIMESTAMP
);

-- 钉钉套件（002_crm IsvReceiveController, DingH5Controller）：套件票据、授权企业（对应的团队 company_id）、钉钉用户与CRM用户的对应
CREATE TABLE IF NOT EXISTS ding_suite (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	suite_key VARCHAR(100),
	suite_ticket VARCHAR(200),
	update_time TIMESTAMP NULL
);

CREATE TABLE IF NOT EXISTS ding_corp (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	corp_id VARCHAR(100),
	corp_name VARCHAR(100),
	permanent_code VARCHAR(200),
	agent_id VARCHAR(32),
	company_id VARCHAR(32),
	create_time TIMESTAMP NULL,
	update_time TIMESTAMP NULL
);

CREATE TABLE IF NOT EXISTS ding_user (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	corp_id VARCHAR(100),
	ding_user_id VARCHAR(100),
	user_id VARCHAR(32),
	create_time TIMESTAMP NULL
);

-- 003_crm 后台：管理员（密码为MD5摘要）、用户的后台备注、用户活动情况（重新统计时算出）、召回记录
CREATE TABLE IF NOT EXISTS admin_user (
	user_id VARCHAR(32) NOT NULL PRIMARY KEY,
	user_name VARCHAR(50) NOT NULL UNIQUE,
	password VARCHAR(64),
	name VARCHAR(50),
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS admin_ext_user (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	user_id VARCHAR(32),
	remark VARCHAR(500),
	update_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS bg_user_active_info (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	user_id VARCHAR(32),
	company_id VARCHAR(32),
	company_name VARCHAR(100),
	reg_time TIMESTAMP,
	name VARCHAR(50),
	mobile VARCHAR(20),
	email VARCHAR(100),
	role_name VARCHAR(50),
	source VARCHAR(20),
	channel VARCHAR(50),
	channel_detail VARCHAR(200),
	user_create_time TIMESTAMP,
	last_login_time TIMESTAMP,
	login_count INT,
	customer_count INT,
	communication_count INT,
	last_active_time TIMESTAMP,
	last_active_msg VARCHAR(200),
	un_active_day INT,
	sys_last_recall_msg VARCHAR(2000),
	last_recall_msg VARCHAR(2000),
	is_dead_user BOOLEAN DEFAULT FALSE,
	drop_by_name VARCHAR(50),
	drop_time TIMESTAMP,
	count_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS bg_recall_record (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	user_id VARCHAR(32),
	create_type VARCHAR(20),
	recall_type VARCHAR(20),
	content VARCHAR(1000),
	create_by_id VARCHAR(32),
	create_by_name VARCHAR(50),
	create_time TIMESTAMP
);

-- 002_crm 资源客户和购买（ResourceController, TradeOrderController）：资源客户（销售线索）、联系人（手机、电话、邮箱购买后才显示），
-- 购买订单（订单编号即支付宝、微信支付的商户订单号；order_status 为 UNPAID 或 PAID，金额单位为分）
CREATE TABLE IF NOT EXISTS c_resource_customer (
	res_customer_id VARCHAR(32) NOT NULL PRIMARY KEY,
	customer_name VARCHAR(200),
	industry_type VARCHAR(50),
	province VARCHAR(50),
	city VARCHAR(50),
	scale VARCHAR(50),
	business_scope VARCHAR(1000),
	website VARCHAR(200),
	price INT,
	is_delete BOOLEAN DEFAULT FALSE,
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS c_resource_contacts (
	res_contacts_id VARCHAR(32) NOT NULL PRIMARY KEY,
	res_customer_id VARCHAR(32),
	name VARCHAR(50),
	position VARCHAR(50),
	mobile VARCHAR(20),
	telephone VARCHAR(30),
	email VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS c_trade_order (
	trade_order_id VARCHAR(32) NOT NULL PRIMARY KEY,
	company_id VARCHAR(32),
	user_id VARCHAR(32),
	user_name VARCHAR(50),
	res_customer_id VARCHAR(32),
	res_customer_name VARCHAR(200),
	total_fee INT,
	order_status VARCHAR(20),
	pay_type VARCHAR(20),
	trade_no VARCHAR(64),
	alipay_qr_code VARCHAR(500),
	weixin_qr_code VARCHAR(500),
	create_time TIMESTAMP,
	pay_time TIMESTAMP
);

-- 个人邮箱（EmailController, UserMailRecordController）：绑定的邮箱（IMAP收信、SMTP发信，密码为DES密文）、收发的邮件、邮件记录
CREATE TABLE IF NOT EXISTS c_mail_info (
	mail_id VARCHAR(32) NOT NULL PRIMARY KEY,
	user_id VARCHAR(32),
	mail_address VARCHAR(200),
	mail_password VARCHAR(500),
	imap_host VARCHAR(200),
	imap_port INT,
	smtp_host VARCHAR(200),
	smtp_port INT,
	uid_validity BIGINT,
	last_uid BIGINT,
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS c_email_message (
	email_id VARCHAR(32) NOT NULL PRIMARY KEY,
	user_id VARCHAR(32),
	mail_id VARCHAR(32),
	email_folder VARCHAR(20),
	message_uid BIGINT,
	message_id VARCHAR(500),
	from_address VARCHAR(1000),
	to_address VARCHAR(4000),
	cc_address VARCHAR(4000),
	subject VARCHAR(1000),
	content MEDIUMTEXT,
	attachment MEDIUMTEXT,
	send_time TIMESTAMP,
	is_read BOOLEAN DEFAULT FALSE,
	is_star BOOLEAN DEFAULT FALSE,
	is_delete BOOLEAN DEFAULT FALSE,
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS c_user_mail_record (
	id VARCHAR(32) NOT NULL PRIMARY KEY,
	user_id VARCHAR(32),
	email_id VARCHAR(32),
	from_address VARCHAR(1000),
	to_address VARCHAR(4000),
	subject VARCHAR(1000),
	send_time TIMESTAMP,
	is_delete BOOLEAN DEFAULT FALSE,
	create_time TIMESTAMP
);

-- 001_com 活动和语音：情人节图片等活动记录（WActionLogController，活动内容为JSON），语音转mp3后的记录（VoiceServiceImpl）
CREATE TABLE IF NOT EXISTS w_action_log (
	action_log_id VARCHAR(36) NOT NULL PRIMARY KEY,
	action_data VARCHAR(4000),
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS w_voice (
	voice_id VARCHAR(36) NOT NULL PRIMARY KEY,
	media_id VARCHAR(128),
	open_id VARCHAR(64),
	amr_name VARCHAR(64),
	amr_path VARCHAR(500),
	mp3_name VARCHAR(64),
	mp3_path VARCHAR(500),
	mp3_url VARCHAR(500),
	create_time TIMESTAMP
);

-- 回复模板的初始数据（已有的类型不再插入）
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r01', 'subscribe', NULL, '欢迎关注！已经是团队成员请<a href=''${BIND_URL}''>绑定账号</a>，新团队请<a href=''${REGISTER_URL}''>注册</a>。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'subscribe');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r02', 'qr_header_qr', NULL, '欢迎关注！请<a href=''${BIND_URL}''>绑定账号</a>后在微信中使用客户管理。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'qr_header_qr');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r03', 'qr_action_new_year', NULL, '新年快乐！<a href=''${ACTION_VOICE_URL}''>点这里录一段新年祝福</a>。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'qr_action_new_year');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r04', 'qr_action_valentine_day', NULL, '情人节快乐！<a href=''${ACTION_URL}''>点这里制作情人节图片</a>。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'qr_action_valentine_day');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r05', 'qr_new_customer_qr', NULL, '欢迎关注！<a href=''${BIND_URL}''>绑定账号</a>后即可在微信中新建客户。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'qr_new_customer_qr');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r06', 'qr_new_contacts_qr', NULL, '欢迎关注！<a href=''${BIND_URL}''>绑定账号</a>后即可在微信中新建联系人。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'qr_new_contacts_qr');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r07', 'qrbind', NULL, '验证码已发到账号的手机上，请回复4位验证码完成绑定。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'qrbind');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r08', 'qrbind_binded_other', NULL, '你的微信已绑定【${oldCompanyName}】的账号，如要改为绑定【${newCompanyName}】，请回复发到手机上的4位验证码。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'qrbind_binded_other');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r09', 'qrbind_2', NULL, '你的微信原来绑定的账号已不存在，请回复发到手机上的4位验证码绑定新的账号。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'qrbind_2');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r10', 'qrbind_binded', NULL, '你的微信已经绑定了【${companyName}】的这个账号。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'qrbind_binded');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r11', 'qrJoin_binded', NULL, '你已经是【${companyName}】的成员。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'qrJoin_binded');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r12', 'qrJoin_nuJoin', NULL, '邀请你加入【${companyName}】，<a href=''${inviteUrl}''>点这里加入</a>。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'qrJoin_nuJoin');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r13', 'qrJoin_joined', NULL, '你已加入其他团队，如要加入【${companyName}】，<a href=''${inviteUrl}''>点这里加入</a>。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'qrJoin_joined');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r14', 'qr_bind_success', NULL, '绑定成功！你的微信已绑定【${companyName}】的账号。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'qr_bind_success');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r15', 'qr_bind_error', NULL, '验证码不正确，请检查后重新回复。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'qr_bind_error');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r16', 'find_by_admin', NULL, '请输入要查询的客户名称，可以查询团队的全部客户。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'find_by_admin');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r17', 'find_by_user', NULL, '请输入要查询的客户名称，可以查询你负责和参与的客户。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'find_by_user');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r18', 'find_comm_by_admin', NULL, '请输入拜访报告的主题，可以查询团队的全部拜访报告。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'find_comm_by_admin');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r19', 'find_comm_by_user', NULL, '请输入拜访报告的主题，可以查询你写的和参与的拜访报告。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'find_comm_by_user');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r20', 'unknown', NULL, '暂时无法理解你的消息，请点击下方菜单使用。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'unknown');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r21', 'voice', NULL, '暂时不支持语音消息，请输入文字。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'voice');
INSERT INTO w_return_msg (id, type, reply_keys, msg) SELECT 'r22', 'help', '帮助,help', '点击“查客户”“查联系人”“查拜访”菜单后输入名称即可查询；拍名片发送即可保存联系人。' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM w_return_msg WHERE type = 'help');

-- 资源客户的示例数据（sample leads）：虚构的企业和联系人，供资源客户页面使用；项目中没有写入资源客户的代码
INSERT INTO c_resource_customer (res_customer_id, customer_name, industry_type, province, city, scale, business_scope, website, price, is_delete, create_time) SELECT 'sample-lead-01', '星河软件科技有限公司（示例）', 'IT互联网行业', '北京', '北京', '50-150人', '企业管理软件的开发和销售', 'www.xinghe.example.com', 500, FALSE, TIMESTAMP '2015-06-01 09:00:00' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM c_resource_customer WHERE res_customer_id = 'sample-lead-01');
INSERT INTO c_resource_contacts (res_contacts_id, res_customer_id, name, position, mobile, telephone, email) SELECT 'sample-lead-01-c1', 'sample-lead-01', '李明', '技术总监', '13800001001', '010-62345678', 'liming@xinghe.example.com' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM c_resource_contacts WHERE res_contacts_id = 'sample-lead-01-c1');
INSERT INTO c_resource_contacts (res_contacts_id, res_customer_id, name, position, mobile, telephone, email) SELECT 'sample-lead-01-c2', 'sample-lead-01', '王芳', '采购经理', '13800001002', '010-62345679', 'wangfang@xinghe.example.com' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM c_resource_contacts WHERE res_contacts_id = 'sample-lead-01-c2');
INSERT INTO c_resource_customer (res_customer_id, customer_name, industry_type, province, city, scale, business_scope, website, price, is_delete, create_time) SELECT 'sample-lead-02', '华南精密制造有限公司（示例）', '制造行业', '广东', '深圳', '150-500人', '精密零件加工', 'www.huanan.example.com', 500, FALSE, TIMESTAMP '2015-06-01 09:00:00' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM c_resource_customer WHERE res_customer_id = 'sample-lead-02');
INSERT INTO c_resource_contacts (res_contacts_id, res_customer_id, name, position, mobile, telephone, email) SELECT 'sample-lead-02-c1', 'sample-lead-02', '陈强', '总经理', '13800001003', '0755-86543210', 'chenqiang@huanan.example.com' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM c_resource_contacts WHERE res_contacts_id = 'sample-lead-02-c1');
INSERT INTO c_resource_customer (res_customer_id, customer_name, industry_type, province, city, scale, business_scope, website, price, is_delete, create_time) SELECT 'sample-lead-03', '东方国际物流有限公司（示例）', '贸易/物流', '上海', '上海', '500人以上', '国际货运代理、仓储', 'www.dongfang.example.com', 800, FALSE, TIMESTAMP '2015-06-01 09:00:00' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM c_resource_customer WHERE res_customer_id = 'sample-lead-03');
INSERT INTO c_resource_contacts (res_contacts_id, res_customer_id, name, position, mobile, telephone, email) SELECT 'sample-lead-03-c1', 'sample-lead-03', '赵磊', '业务总监', '13800001004', '021-65432100', 'zhaolei@dongfang.example.com' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM c_resource_contacts WHERE res_contacts_id = 'sample-lead-03-c1');
INSERT INTO c_resource_customer (res_customer_id, customer_name, industry_type, province, city, scale, business_scope, website, price, is_delete, create_time) SELECT 'sample-lead-04', '锦程教育培训中心（示例）', '教育培训行业', '浙江', '杭州', '15-50人', '职业技能培训', 'www.jincheng.example.com', 300, FALSE, TIMESTAMP '2015-06-01 09:00:00' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM c_resource_customer WHERE res_customer_id = 'sample-lead-04');
INSERT INTO c_resource_contacts (res_contacts_id, res_customer_id, name, position, mobile, telephone, email) SELECT 'sample-lead-04-c1', 'sample-lead-04', '孙丽', '校长', '13800001005', '0571-87654321', 'sunli@jincheng.example.com' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM c_resource_contacts WHERE res_contacts_id = 'sample-lead-04-c1');
