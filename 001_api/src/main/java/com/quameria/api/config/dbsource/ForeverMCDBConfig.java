/*
 * Builds the ForeverMC database stack as four Spring beans: a Hikari connection pool, a MyBatis
 * session factory over that pool, a session template, and a transaction manager. The @MapperScan
 * on the class binds every mapper interface in the forevermc mapper package to the factory by its
 * bean name, so that name and the one on the factory method must stay equal. The factory and the
 * transaction manager both take the same pool through @Qualifier, so transactions opened by the
 * manager cover mapper calls made through this factory.
 */
package com.quameria.api.config.dbsource;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * ForeverMC 数据源
 *
 */
@Configuration
@MapperScan(basePackages = "com.quameria.api.modules.forevermc.mapper", sqlSessionFactoryRef = "foreverMCSqlSessionFactory")
public class ForeverMCDBConfig {

  public final static String ROLLBACKER = "foreverMCTransactionManager";

  /**
   * Spring binds properties under this prefix onto the returned pool after the method returns, so
   * configured values such as the URL and credentials, or any setting below, win over these
   * defaults.
   */
  @Bean(name = "foreverMCDataSource")
  @ConfigurationProperties(prefix = "spring.datasource.forevermc")
  public DataSource getPrimaryDateSource() throws SQLException {
    HikariDataSource dataSource = new HikariDataSource();
    dataSource.setAutoCommit(true);
    dataSource.setMinimumIdle(10);
    dataSource.setMaximumPoolSize(100);
    dataSource.setConnectionTestQuery("SELECT 1"); // 验证连接
    // Times are in milliseconds: connections are retired after 180000 ms (3 minutes) and idle ones
    // after 120000 ms (2 minutes), and a connection held for 3 minutes is logged as a possible
    // leak.
    dataSource.setMaxLifetime(180000L);
    dataSource.setIdleTimeout(120000L);
    dataSource.setLoginTimeout(5);
    dataSource.setValidationTimeout(3000L);
    dataSource.setConnectionTimeout(8000L);
    dataSource.setLeakDetectionThreshold(180000L);
    return dataSource;
  }

  /**
   * Unlike the other two session factories, this one sets no XML mapper locations, no type handler
   * package and no default enum handler.
   */
  @Bean(name = "foreverMCSqlSessionFactory")
  public SqlSessionFactory primarySqlSessionFactory(@Qualifier("foreverMCDataSource") DataSource datasource) throws Exception {
    org.apache.ibatis.session.Configuration config = new org.apache.ibatis.session.Configuration();
    config.setUseGeneratedKeys(true);
    config.setMapUnderscoreToCamelCase(true); // 启用驼峰命名
    final SqlSessionFactoryBean bean = new SqlSessionFactoryBean(); // MyBatis SqlSessionFactoryBean
    bean.setDataSource(datasource);
    bean.setTypeAliasesPackage("com.quameria.api.modules.forevermc.entity");
    bean.setConfiguration(config);
    // getObject builds the factory at once, so a bad configuration fails at startup, not on first
    // query.
    return bean.getObject();
  }

  @Bean("foreverMCSqlSessionTemplate")
  public SqlSessionTemplate primarySqlSessionTemplate(@Qualifier("foreverMCSqlSessionFactory") SqlSessionFactory sessionfactory) {
    return new SqlSessionTemplate(sessionfactory);
  }

  @Bean(name = "foreverMCTransactionManager")
  public PlatformTransactionManager txManager(@Qualifier("foreverMCDataSource") DataSource dataSource) {
    return new DataSourceTransactionManager(dataSource);
  }

}
