/*
 * Stand-in for the open-API host's part: GET authen/getUserInfo?code=X calls the one
 * ApiAuthUserController it keeps and writes the CustomApiResult as JSON.
 */
package kd.bos.openapi;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.login.kapi.ApiAuthUserController;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginUtils;

public class ApiHostServlet extends HttpServlet
{
    private final ApiAuthUserController controller = new ApiAuthUserController();

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        LoginUtils.writeResponseResult(response, JSONUtils.toString(controller.getUserInfo(request.getParameter("code"))),
                "application/json;charset=UTF-8");
    }
}
