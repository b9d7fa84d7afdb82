/*
 * ApiAuthUserController over the real LoginCacheService and the stand-ins' bos_user rows and codes.
 */
package kd.bos.login.kapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.login.model.AuthUserDTO;
import kd.bos.openapi.common.result.CustomApiResult;

class ApiAuthUserControllerTest
{
    private final ApiAuthUserController controller = new ApiAuthUserController();

    @Test
    void codeReturnsItsUserOnce()
    {
        CustomApiResult<AuthUserDTO> result = controller.getUserInfo("code-bob");
        assertTrue(result.isStatus());
        AuthUserDTO user = result.getData();
        assertEquals("bob@example.com", user.getEmail());
        assertEquals("13800000002", user.getMobile());
        assertEquals("bob", user.getUserName());
        assertEquals("Bob Li", user.getName());
        assertEquals("E0002", user.getWorkNumber());
        assertEquals("100002", user.getErpUserId());

        // The first call used up the code, so the second fails with 40029.
        assertEquals("40029", controller.getUserInfo("code-bob").getErrorCode());
    }

    @Test
    void blankCodeIsRejected()
    {
        // A whitespace-only code counts as blank and fails with 40028, which is distinct from the
        // used-code failure.
        assertEquals("40028", controller.getUserInfo(" ").getErrorCode());
    }
}
