/*
 * Connects a DingTalk app suite to the CRM. Each authorizing DingTalk corp gets a ding_corp row
 * and its own company id, and that corp's members become b_user rows linked through ding_user.
 * saveSuite stores the ticket DingTalk pushes. getSuiteToken trades the stored ticket for a suite
 * token, and getCorpToken trades that token plus the corp's permanent code for a corp token, so
 * saveSuite must have run before anything else can work. addCoupAndUser and changeAuth read the
 * auth info and then run syncUsers, while initUser resolves a single login code to a user. Every
 * remote request goes through call, which turns transport failures and a non-zero errcode into
 * ServiceException.
 */
package com.belvinex.biz.crm.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.pojo.BAccount;
import com.belvinex.biz.crm.pojo.BRole;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.DingCorp;
import com.belvinex.biz.crm.pojo.DingSuite;
import com.belvinex.biz.crm.pojo.DingUser;
import com.belvinex.biz.crm.service.IAccountService;
import com.belvinex.biz.crm.service.IDingService;
import com.belvinex.biz.crm.service.IRoleService;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.util.HttpsUtils;

import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;

/**
 * 钉钉套件：调用钉钉开放接口（地址取配置 dingtalk_api_url），授权企业对应一个CRM团队
 */
@Service("dingService")
public class DingServiceImpl extends BaseServiceImpl<DingCorp> implements IDingService {

	private static final Logger log = LoggerFactory.getLogger(DingServiceImpl.class);

	/**
	 * Country code paired with every mobile here: lookups of users and accounts by mobile and
	 * newly inserted accounts all use it, so DingTalk mobiles are matched and stored as +86
	 * numbers.
	 */
	private static final String AREA_CODE = "86";

	/**
	 * Page size sent to /user/list; syncUsers also advances the offset by exactly this amount per
	 * request.
	 */
	private static final int PAGE_SIZE = 100;

	@Resource
	private IAccountService accountService;

	@Resource
	private IUserService userService;

	@Resource
	private IRoleService roleService;

	public DingServiceImpl() {
		super(DingCorp.class, "id");
	}

	@Override
	public void saveSuite(String suiteTicket) {
		// Works as an upsert keyed by the configured suite key: the update runs first and a row is
		// inserted only when none matched, so repeated ticket pushes overwrite the ticket instead
		// of adding rows.
		String suiteKey = PropertyConfigurer.getString("dingtalk_suite_key", "");
		int rows = jdbcTemplate.update("UPDATE ding_suite SET suite_ticket = ?, update_time = ? WHERE suite_key = ?", suiteTicket, new Date(),
				suiteKey);
		if (rows == 0) {
			DingSuite suite = new DingSuite();
			suite.setSuiteKey(suiteKey);
			suite.setSuiteTicket(suiteTicket);
			suite.setUpdateTime(new Date());
			insert(suite, "ding_suite", "id");
		}
	}

	/**
	 * Exchanges the temporary auth code for the corp's permanent code, then creates or refreshes
	 * the ding_corp row. The suite is activated only after the row is saved, and users are synced
	 * last so that new users carry the corp name just read.
	 */
	@Override
	public void addCoupAndUser(String tmpAuthCode) throws ServiceException {
		String suiteToken = getSuiteToken();
		JSONObject body = new JSONObject();
		body.put("tmp_auth_code", tmpAuthCode);
		JSONObject permanent = call("/service/get_permanent_code", body, "suite_access_token", suiteToken);
		String corpId = permanent.getJSONObject("auth_corp_info").getString("corpid");
		DingCorp corp = getCorp(corpId);
		if (corp == null) {
			corp = new DingCorp();
			corp.setCorpId(corpId);
			// The company id is generated only for a new corp and the else branch leaves it alone,
			// so a corp that authorizes again keeps the same team.
			corp.setCompanyId(newId());
			corp.setCreateTime(new Date());
			corp.setPermanentCode(permanent.getString("permanent_code"));
			readAuthInfo(corp, suiteToken);
			addEntity(corp);
		} else {
			corp.setPermanentCode(permanent.getString("permanent_code"));
			readAuthInfo(corp, suiteToken);
			updateEntitySelective(corp);
		}
		// activate_suite needs the permanent code just stored; a non-zero errcode here aborts
		// before any user is synced, although the corp row is already saved.
		call("/service/activate_suite", corpBody(corp, true), "suite_access_token", suiteToken);
		log.info("钉钉企业授权：" + corp.getCorpName() + "（" + corpId + "）");
		syncUsers(corp);
	}

	@Override
	public void changeAuth(String corpId) throws ServiceException {
		DingCorp corp = getAuthorizedCorp(corpId);
		readAuthInfo(corp, getSuiteToken());
		updateEntitySelective(corp);
		syncUsers(corp);
	}

	@Override
	public String getJsTicket(String corpId) throws ServiceException {
		String token = getCorpToken(getAuthorizedCorp(corpId));
		return call("/get_jsapi_ticket", null, "access_token", token, "type", "jsapi").getString("ticket");
	}

	@Override
	public String getAgenId(String corpId) throws ServiceException {
		return getAuthorizedCorp(corpId).getAgentId();
	}

	@Override
	public BUser initUser(String corpId, String code) throws ServiceException {
		DingCorp corp = getAuthorizedCorp(corpId);
		String token = getCorpToken(corp);
		String dingUserId = call("/user/getuserinfo", null, "access_token", token, "code", code).getString("userid");
		BUser user = findLinkedUser(corpId, dingUserId);
		if (user == null) {
			JSONObject dingUser = call("/user/get", null, "access_token", token, "userid", dingUserId);
			user = findOrAddUser(corp, dingUser, !hasAdmin(corp.getCompanyId()));
		}
		// Linked and matched users alike must not be deleted and must have status 2, the value
		// addUser gives new users; anything else raises USER_DISABLED.
		if (Boolean.TRUE.equals(user.getIsDelete()) || !Integer.valueOf(2).equals(user.getStatus())) {
			throw new ServiceException("USER_DISABLED", "用户【" + user.getName() + "】已被停用");
		}
		return user;
	}

	/**
	 * 企业的授权信息：企业名称和微应用的agentId
	 */
	private void readAuthInfo(DingCorp corp, String suiteToken) throws ServiceException {
		// get_auth_info needs suite_key in the body, which corpBody adds when its flag is true.
		JSONObject auth = call("/service/get_auth_info", corpBody(corp, true), "suite_access_token", suiteToken);
		corp.setCorpName(auth.getJSONObject("auth_corp_info").getString("corp_name"));
		JSONObject authInfo = auth.getJSONObject("auth_info");
		// A corp can authorize with no agent listed; agentId then keeps its earlier value (null
		// for a new corp). Otherwise only the first agent is used.
		JSONArray agents = authInfo == null ? null : authInfo.getJSONArray("agent");
		if (agents != null && !agents.isEmpty()) {
			corp.setAgentId(agents.getJSONObject(0).getString("agentid"));
		}
		corp.setUpdateTime(new Date());
	}

	/**
	 * 企业各部门的用户加入团队：团队还没有管理员时，企业的第一个管理员（没有时为第一个用户）为团队管理员
	 */
	private void syncUsers(DingCorp corp) throws ServiceException {
		// Keyed by DingTalk userid in arrival order. A user who appears in several departments is
		// kept once, from the first department listed, and this order also decides the fallback
		// admin.
		String token = getCorpToken(corp);
		Map<String, JSONObject> dingUsers = new LinkedHashMap<String, JSONObject>();
		JSONArray depts = call("/department/list", null, "access_token", token).getJSONArray("department");
		for (int i = 0; depts != null && i < depts.size(); i++) {
			String deptId = depts.getJSONObject(i).getString("id");
			JSONObject page;
			int offset = 0;
			// Pages each department at offsets 0, 100, 200 and so on until hasMore is false;
			// getBooleanValue reads a missing flag as false, so then only one page is read.
			do {
				page = call("/user/list", null, "access_token", token, "department_id", deptId, "offset", String.valueOf(offset), "size",
						String.valueOf(PAGE_SIZE));
				JSONArray list = page.getJSONArray("userlist");
				for (int j = 0; list != null && j < list.size(); j++) {
					JSONObject dingUser = list.getJSONObject(j);
					if (!dingUsers.containsKey(dingUser.getString("userid"))) {
						dingUsers.put(dingUser.getString("userid"), dingUser);
					}
				}
				offset += PAGE_SIZE;
			} while (page.getBooleanValue("hasMore"));
		}
		// An admin is chosen only when the team has no undeleted admin: the first user flagged
		// isAdmin, else the first user collected. With an existing admin, adminId stays null and
		// nobody is promoted.
		String adminId = null;
		if (!hasAdmin(corp.getCompanyId())) {
			for (JSONObject dingUser : dingUsers.values()) {
				if (adminId == null && dingUser.getBooleanValue("isAdmin")) {
					adminId = dingUser.getString("userid");
				}
			}
			if (adminId == null && !dingUsers.isEmpty()) {
				adminId = dingUsers.keySet().iterator().next();
			}
		}
		// The admin flag matters only for users that addUser creates; users that are already
		// linked or matched by mobile come back unchanged.
		for (JSONObject dingUser : dingUsers.values()) {
			findOrAddUser(corp, dingUser, dingUser.getString("userid").equals(adminId));
		}
	}

	/**
	 * 钉钉用户对应的CRM用户：没有对应时按手机号找团队中的用户，仍没有时新建
	 */
	private BUser findOrAddUser(DingCorp corp, JSONObject dingUser, boolean admin) {
		String dingUserId = dingUser.getString("userid");
		// Checking the link first keeps repeated syncs and logins from adding a second user or
		// link for the same DingTalk user.
		BUser user = findLinkedUser(corp.getCorpId(), dingUserId);
		if (user != null) {
			return user;
		}
		// Blank mobiles become null and skip the mobile lookup, so a DingTalk user without a
		// mobile always gets a new CRM user.
		String mobile = StringUtils.trimToNull(dingUser.getString("mobile"));
		// The mobile match is limited to this corp's company, so a person who is in another team
		// still gets a new user here, although addUser may reuse their account.
		user = mobile == null ? null : userService.getByMobile(AREA_CODE, mobile, corp.getCompanyId());
		if (user == null) {
			user = addUser(corp, dingUser, mobile, admin);
		}
		// The link is written whether the user was matched or created, so the next lookup by corp
		// and userid finds it.
		DingUser link = new DingUser();
		link.setCorpId(corp.getCorpId());
		link.setDingUserId(dingUserId);
		link.setUserId(user.getUserId());
		link.setCreateTime(new Date());
		insert(link, "ding_user", "id");
		return user;
	}

	/**
	 * 新建团队成员，手机号没有账号时新建账号
	 */
	private BUser addUser(DingCorp corp, JSONObject dingUser, String mobile, boolean admin) {
		BUser user = new BUser();
		user.setCompanyId(corp.getCompanyId());
		user.setCompanyName(corp.getCorpName());
		user.setName(dingUser.getString("name"));
		user.setCode(AREA_CODE);
		user.setMobile(mobile);
		user.setEmail(StringUtils.trimToNull(dingUser.getString("email")));
		user.setIsAdmin(admin);
		// Status 2 is the value initUser requires, so users created here can log in at once.
		user.setStatus(2);
		user.setSource(admin ? "DINGTALK_REG" : "DINGTALK");
		// Admins get no role. Everyone else takes the company's default role, which must be
		// non-null because its id and name are read straight away.
		if (!admin) {
			BRole role = roleService.getDefaultRole(corp.getCompanyId());
			user.setRoleId(role.getRoleId());
			user.setRoleName(role.getRoleName());
		}
		// Accounts are looked up by mobile alone, across teams. With no mobile, or with no account
		// for it, a new b_account row is inserted directly under a generated id.
		BAccount account = mobile == null ? null : accountService.getByMobile(AREA_CODE, mobile);
		if (account == null) {
			account = new BAccount();
			account.setAccountId(newId());
			jdbcTemplate.update("INSERT INTO b_account (account_id, code, mobile) VALUES (?, ?, ?)", account.getAccountId(), AREA_CODE, mobile);
		}
		user.setAccountId(account.getAccountId());
		user.setIsDelete(false);
		user.setCreateTime(new Date());
		insert(user, "b_user", "user_id");
		return user;
	}

	private BUser findLinkedUser(String corpId, String dingUserId) {
		List<BUser> users = jdbcTemplate.query("SELECT u.* FROM b_user u JOIN ding_user d ON d.user_id = u.user_id WHERE d.corp_id = ? AND d.ding_user_id = ?",
				new BeanPropertyRowMapper<BUser>(BUser.class), corpId, dingUserId);
		// Returns null when the DingTalk user has no link; if several rows match, the first one
		// returned is used.
		return users.isEmpty() ? null : users.get(0);
	}

	private boolean hasAdmin(String companyId) {
		// Counts only admins that are not deleted, so a team whose admins were all deleted gets a
		// new one at the next sync or first-time login.
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM b_user WHERE company_id = ? AND is_admin = TRUE AND is_delete = FALSE", Integer.class,
				companyId) > 0;
	}

	private DingCorp getCorp(String corpId) {
		return findOne("SELECT * FROM ding_corp WHERE corp_id = ?", corpId);
	}

	private DingCorp getAuthorizedCorp(String corpId) throws ServiceException {
		DingCorp corp = getCorp(corpId);
		if (corp == null) {
			throw new ServiceException("NO_AUTH", "企业【" + corpId + "】未授权钉钉应用");
		}
		return corp;
	}

	/**
	 * 套件访问凭证，用最近推送的套件票据换取
	 */
	private String getSuiteToken() throws ServiceException {
		// Uses the first ticket row for the configured key and fails with NO_SUITE_TICKET if there
		// is none. Nothing is cached, so every call requests a new suite token.
		String suiteKey = PropertyConfigurer.getString("dingtalk_suite_key", "");
		List<String> tickets = jdbcTemplate.queryForList("SELECT suite_ticket FROM ding_suite WHERE suite_key = ?", String.class, suiteKey);
		if (tickets.isEmpty()) {
			throw new ServiceException("NO_SUITE_TICKET", "还没有收到钉钉推送的套件票据");
		}
		JSONObject body = new JSONObject();
		body.put("suite_key", suiteKey);
		body.put("suite_secret", PropertyConfigurer.getString("dingtalk_suite_secret", ""));
		body.put("suite_ticket", tickets.get(0));
		return call("/service/get_suite_token", body).getString("suite_access_token");
	}

	/**
	 * 企业的访问凭证
	 */
	private String getCorpToken(DingCorp corp) throws ServiceException {
		// Each corp token costs two requests: one for the suite token and one for this exchange.
		return call("/service/get_corp_token", corpBody(corp, false), "suite_access_token", getSuiteToken()).getString("access_token");
	}

	/**
	 * With withSuiteKey set, suite_key is added, as for get_auth_info and activate_suite;
	 * get_corp_token gets only the corp id and the permanent code.
	 */
	private JSONObject corpBody(DingCorp corp, boolean withSuiteKey) {
		JSONObject body = new JSONObject();
		if (withSuiteKey) {
			body.put("suite_key", PropertyConfigurer.getString("dingtalk_suite_key", ""));
		}
		body.put("auth_corpid", corp.getCorpId());
		body.put("permanent_code", corp.getPermanentCode());
		return body;
	}

	/**
	 * 调用钉钉接口：body为空时GET，否则POST JSON；params为参数名和值交替；errcode不为0时抛出错误
	 */
	private JSONObject call(String path, JSONObject body, String... params) throws ServiceException {
		// The base address comes from dingtalk_api_url, with DingTalk's public endpoint as the
		// default.
		StringBuilder url = new StringBuilder(PropertyConfigurer.getString("dingtalk_api_url", "https://oapi.dingtalk.com")).append(path);
		JSONObject json;
		try {
			// Reads params two at a time: an odd trailing name is dropped and a null value is sent
			// as an empty string. Example: ("access_token", t, "type", "jsapi") gives
			// ?access_token=t&type=jsapi, with the values URL-encoded.
			for (int i = 0; i + 1 < params.length; i += 2) {
				url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(StringUtils.defaultString(params[i + 1]), "UTF-8"));
			}
			// A null body selects GET; any body, even an empty one, selects POST with its JSON
			// text.
			String answer = body == null ? HttpsUtils.getMethod(url.toString()) : HttpsUtils.postMethod(url.toString(), body.toJSONString());
			json = JSON.parseObject(answer);
		} catch (Exception e) {
			// Any network or parse failure is logged with its cause and reported to callers only
			// as DING_ERROR.
			log.error("调用钉钉接口" + path + "失败：" + e.getMessage(), e);
			throw new ServiceException("DING_ERROR", "调用钉钉接口失败");
		}
		// A missing errcode reads as 0 and counts as success; a null parse result is reported as
		// no answer.
		if (json == null || json.getIntValue("errcode") != 0) {
			String message = json == null ? "无应答" : json.getIntValue("errcode") + " " + json.getString("errmsg");
			log.error("调用钉钉接口" + path + "失败：" + message);
			throw new ServiceException("DING_ERROR", "调用钉钉接口失败：" + message);
		}
		return json;
	}
}
