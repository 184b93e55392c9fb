package rewrite;

import org.redisson.MasterSlaveServersConfig;
import org.springframework.util.StringUtils;

/**
 * Master/slave servers config that keeps its own password and ignores empty ones.
 */
public class MyMasterSlaveServersConfig extends MasterSlaveServersConfig {

    private String password;

    /**
     * Stores only in this class's field; super.setPassword is never called.
     */
    @Override
    public MasterSlaveServersConfig setPassword(String pass) {
        // Null or "" leaves any earlier password unchanged.
        if (!StringUtils.isEmpty(pass)) {
            this.password = pass;
        }
        return this;
    }

    public String getPassword() {
        return password;
    }
}
