/*
 * Builds the service's pooled MySQL DataSource and its Redis client for every profile except test.
 * The JDBC URL joins host and port properties with the fixed clientsync schema. The password comes
 * from the MYSQL_PASS environment variable or, in local profiles, from properties. One connection
 * is opened before the bean is returned, so a bad connection aborts startup.
 */
package io.taltenor.clientsync.configuration;

import com.amazonaws.util.StringUtils;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.Arrays;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;

@Slf4j
@Configuration
public class DataSourceConfig {

    @Bean(value = "sqlDataSource")
    @Profile("!test")
    public DataSource sqlDataSource(Environment environment) throws PropertyVetoException, SQLException {
        ComboPooledDataSource dataSource = new ComboPooledDataSource();
        dataSource.setDataSourceName("sqlDataSource");

        String databaseName = "clientsync";
        String dbHost = environment.getRequiredProperty("io.taltenor.clientsync.db.host");
        String dbPort = environment.getRequiredProperty("io.taltenor.clientsync.db.port");
        String dbUrl = "jdbc:mysql://" + dbHost + ":" + dbPort + "/" + databaseName + "?useSSL=false";

        dataSource.setDriverClass("com.mysql.cj.jdbc.Driver");
        dataSource.setJdbcUrl(dbUrl);
        dataSource.setUser(environment.getRequiredProperty("io.taltenor.clientsync.db.username"));

        String pwFromEnv = System.getenv("MYSQL_PASS");
        String pwSource = "MYSQL_PASS host environment variable";

        // && binds tighter than ||, so the environment variable is used whenever it is non-empty
        // or no development/test profile is active. The property is read only in development or
        // test when the variable is unset or empty.
        if (pwFromEnv != null && !pwFromEnv.isEmpty() || !environment.acceptsProfiles(Profiles.of("development", "test"))) {
            //This is the standard case which is a non-local environment
            dataSource.setPassword(pwFromEnv);
        } else {
            pwSource = "application/config properties";
            dataSource.setPassword(environment.getRequiredProperty("io.taltenor.clientsync.db.password"));
        }

        // Only where the password came from is logged, not its value.
        log.info("{} DataSource configured to connect to {} with user {} and password obtained from {}", dataSource.getDataSourceName(), dataSource.getJdbcUrl(), dataSource.getUser(), pwSource);

        // The pool opens 3 connections, keeps at least 3, grows 3 at a time and caps at 30.
        dataSource.setInitialPoolSize(3);
        dataSource.setAcquireIncrement(3);
        dataSource.setMinPoolSize(3);
        dataSource.setMaxPoolSize(30);
        dataSource.setNumHelperThreads(20);
        // Acquisition is retried 30 times, 2000 ms apart, which is roughly a minute before giving
        // up.
        dataSource.setAcquireRetryAttempts(30);
        dataSource.setAcquireRetryDelay(2000);
        // In c3p0 these age, idle and test-period settings are in seconds, unlike the retry delay
        // above, which is in milliseconds.
        dataSource.setMaxConnectionAge(60000);
        dataSource.setMaxIdleTime(3600);
        dataSource.setMaxIdleTimeExcessConnections(300);
        dataSource.setIdleConnectionTestPeriod(3600);
        dataSource.setTestConnectionOnCheckout(true);

        // Checking out and returning one connection forces the pool to connect now, so bad
        // settings raise SQLException at bean creation.
        dataSource.getConnection().close();

        return dataSource;
    }

    @Profile("!test")
    @Bean
    RedissonClient redissonClient(@Value("${clientsync.redis.addresses}") String addresses) {
        var config = new Config();
        var replicatedServersConfig = config.useReplicatedServers();
        Arrays.stream(addresses.split(",")).map(StringUtils::trim).forEach(replicatedServersConfig::addNodeAddress);
        return Redisson.create(config);
    }

}
