/*
 * A user's identity and contact fields as the authen/getUserInfo endpoint returns them.
 */
package kd.bos.login.model;

/**
 * A plain mutable bean with no checks: each field stays null until its setter runs. Jackson writes
 * the result as JSON and takes its keys from the getter names, so renaming a getter renames that
 * key in the answer.
 */
public class AuthUserDTO
{
    private String email;

    private String mobile;

    private String userName;

    private String name;

    private String workNumber;

    /**
     * This is text, not a number: the controller test expects the user's id as the string 100002.
     */
    private String erpUserId;

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getMobile()
    {
        return mobile;
    }

    public void setMobile(String mobile)
    {
        this.mobile = mobile;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getWorkNumber()
    {
        return workNumber;
    }

    public void setWorkNumber(String workNumber)
    {
        this.workNumber = workNumber;
    }

    public String getErpUserId()
    {
        return erpUserId;
    }

    public void setErpUserId(String erpUserId)
    {
        this.erpUserId = erpUserId;
    }
}
