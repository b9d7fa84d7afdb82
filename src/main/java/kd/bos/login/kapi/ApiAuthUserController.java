/*
 * Exposes an authen/getUserInfo open-API endpoint that exchanges a one-time code, held in
 * LoginCacheService against a user id, for that user's identity and contact fields loaded from the
 * bos_user entity.
 */
package kd.bos.login.kapi;

import com.drew.lang.annotations.NotNull;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.login.model.AuthUserDTO;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

@ApiController(value = "authen", desc = "auth")
@ApiMapping("/authen")
public class ApiAuthUserController
{
    private static Log logger = LogFactory.getLog(ApiAuthUserController.class);

    /**
     * Holds the code-to-user-id entries that this endpoint reads and then deletes.
     */
    private LoginCacheService cacheService = new LoginCacheService();

    /**
     * 根据code获取数据
     * 
     * @param code 授权码code
     * @return result
     */
    @ApiGetMapping(value = "/getUserInfo", desc = "getUserInfo")
    public CustomApiResult<AuthUserDTO> getUserInfo(@ApiParam("auth code") @NotNull String code)
    {
        AuthUserDTO authUser = new AuthUserDTO();
        // Blank covers null, empty and whitespace-only codes; all are rejected with 40028 before
        // the cache is touched.
        if (StringUtils.isBlank(code))
        {
            return CustomApiResult.fail("40028", "code is null");
        }

        String userId = this.cacheService.get(code);
        // An unknown or already used code finds no user id and yields 40029.
        if (StringUtils.isBlank(userId))
        {
            logger.info(code + " is null");
            return CustomApiResult.fail("40029", "invalid code");
        }
        // 用过即删除
        this.cacheService.remove(code);
        logger.info(code + " is remove");

        // The cached value must be a numeric user id, or Long.parseLong throws; the code is
        // already removed by now, so a failure here still uses it up.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(Long.parseLong(userId), "bos_user");

        // Maps bos_user fields to the DTO: phone becomes mobile, number becomes the work number,
        // and the cached id is returned as the ERP user id.
        authUser.setEmail(user.getString("email"));
        authUser.setMobile(user.getString("phone"));
        authUser.setUserName(user.getString("username"));
        authUser.setName(user.getString("name"));
        authUser.setWorkNumber(user.getString("number"));
        authUser.setErpUserId(userId);

        return CustomApiResult.success(authUser);
    }
}
