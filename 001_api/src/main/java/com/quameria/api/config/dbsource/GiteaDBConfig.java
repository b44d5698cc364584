/*
 * Builds the Gitea database stack as Spring beans: a Hikari pool, a MyBatis session factory, a
 * session template and a transaction manager, wired to one another by the bean names in the
 * @Qualifier annotations. The @MapperScan binds the gitea mapper interfaces to the factory by
 * name. The factory adds to the plain setup an enum handler that stores enums by name, a scan of
 * the shared type handler package, and entity aliases from the gitea entity package.
 */
package com.quameria.api.config.dbsource;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.type.EnumTypeHandler;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Gitea 数据源
 *
 */
@Configuration
@MapperScan(basePackages = "com.quameria.api.modules.gitea.mapper", sqlSessionFactoryRef = "giteaSqlSessionFactory")
public class GiteaDBConfig {

  public final static String ROLLBACKER = "giteaTransactionManager";

  /**
   * Properties under spring.datasource.gitea are bound onto the pool after creation and override
   * the defaults set here.
   */
  @Bean(name = "giteaDataSource")
  @ConfigurationProperties(prefix = "spring.datasource.gitea")
  public DataSource dateSource() throws SQLException {
    HikariDataSource dataSource = new HikariDataSource();
    dataSource.setAutoCommit(true);
    dataSource.setMinimumIdle(10);
    dataSource.setMaximumPoolSize(100);
    dataSource.setConnectionTestQuery("SELECT 1");
    dataSource.setMaxLifetime(180000L);
    dataSource.setIdleTimeout(120000L);
    dataSource.setLoginTimeout(5);
    dataSource.setValidationTimeout(3000L);
    dataSource.setConnectionTimeout(8000L);
    dataSource.setLeakDetectionThreshold(180000L);
    return dataSource;
  }

  @Bean(name = "giteaSqlSessionFactory")
  public SqlSessionFactory sessionFactory(@Qualifier("giteaDataSource") DataSource datasource) throws Exception {
    org.apache.ibatis.session.Configuration config = new org.apache.ibatis.session.Configuration();
    config.setUseGeneratedKeys(true);
    config.setMapUnderscoreToCamelCase(true); // 启用驼峰命名
    // EnumTypeHandler writes and reads enums by their constant name, so renaming an enum constant
    // breaks rows already stored.
    config.setDefaultEnumTypeHandler(EnumTypeHandler.class);
    List<Resource> resources = new ArrayList<>();
    PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
    // Each Ant-style pattern added here is expanded by the resolver into every matching resource;
    // with the list as built here, no XML mapper files are loaded.
    List<String> mapperLocations = new ArrayList<>(); // mapper 配置文件包路径
    for (String mapperLocation : mapperLocations) {
      resources.addAll(List.of(resolver.getResources(mapperLocation)));
    }
    final String[] typeAliases = {
        "com.quameria.api.modules.gitea.entity"
    };
    final String[] typeHandlers = {
        "com.quameria.spring.handler"
    };
    final SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
    bean.setDataSource(datasource);
    bean.setConfiguration(config);
    bean.setMapperLocations(resources.toArray(new Resource[]{}));
    // setTypeAliasesPackage accepts a comma-separated list, so the array is joined with commas;
    // with one entry the result is just that package.
    bean.setTypeAliasesPackage(String.join(",", typeAliases)); // 扫描 entity 包路径
    // Classes found in this package are registered as MyBatis type handlers for this factory only.
    bean.setTypeHandlersPackage(String.join(",", typeHandlers)); // 扫描类型处理器包路径
    return bean.getObject();
  }

  @Bean("giteaSqlSessionTemplate")
  public SqlSessionTemplate sessionTemplate(@Qualifier("giteaSqlSessionFactory") SqlSessionFactory sessionfactory) {
    return new SqlSessionTemplate(sessionfactory);
  }

  /**
   * Uses the same pool bean as the session factory, so its transactions span this factory's mapper
   * calls.
   */
  @Bean(name = "giteaTransactionManager")
  public PlatformTransactionManager txManager(@Qualifier("giteaDataSource") DataSource dataSource) {
    return new DataSourceTransactionManager(dataSource);
  }

}
