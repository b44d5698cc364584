/*
 * Builds the main application database stack: a Hikari pool, a MyBatis session factory, a session
 * template and a transaction manager. The pool, factory and template are marked @Primary, so any
 * injection point of those types without a qualifier gets these. The @MapperScan binds eleven
 * module mapper packages to this factory, and the factory loads XML mappers under
 * mapper/timi-server plus entity aliases for the same eleven modules. The pool is also the one
 * Flyway runs migrations against.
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
import org.springframework.boot.autoconfigure.flyway.FlywayDataSource;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Timi Server 数据源
 *
 */
@Configuration
@MapperScan(basePackages = {
  "com.quameria.api.modules.git.mapper",
  "com.quameria.api.modules.gao.mapper",
  "com.quameria.api.modules.bill.mapper",
  "com.quameria.api.modules.user.mapper",
  "com.quameria.api.modules.blog.mapper",
  "com.quameria.api.modules.lyric.mapper",
  "com.quameria.api.modules.mirror.mapper",
  "com.quameria.api.modules.system.mapper",
  "com.quameria.api.modules.common.mapper",
  "com.quameria.api.modules.journal.mapper",
  "com.quameria.api.modules.minecraft.mapper"
}, sqlSessionFactoryRef = "timiServerSqlSessionFactory")
public class TimiServerDBConfig {

  // Bean name of this database's transaction manager, for naming it in @Transactional; must stay
  // equal to the bean name below.
  public final static String ROLLBACKER = "timiServerTransactionManager";

  // @FlywayDataSource makes Spring Boot run Flyway migrations on this pool, and @Primary makes it
  // the default DataSource; properties under spring.datasource.timiserver override the defaults
  // set below.
  @Bean(name = "timiServerDataSource")
  @Primary
  @FlywayDataSource
  @ConfigurationProperties(prefix = "spring.datasource.timiserver")
  public DataSource getPrimaryDateSource() throws SQLException {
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

  // @Primary makes this the factory injected wherever a SqlSessionFactory is requested without a
  // qualifier.
  @Bean(name = "timiServerSqlSessionFactory")
  @Primary
  public SqlSessionFactory primarySqlSessionFactory(@Qualifier("timiServerDataSource") DataSource datasource) throws Exception {
    org.apache.ibatis.session.Configuration config = new org.apache.ibatis.session.Configuration();
    config.setUseGeneratedKeys(true);
    config.setMapUnderscoreToCamelCase(true); // 启用驼峰命名
    config.setDefaultEnumTypeHandler(EnumTypeHandler.class);
    List<Resource> resources = new ArrayList<>();
    PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
    List<String> mapperLocations = new ArrayList<>();
    // The double-star segment matches any folder depth, so an XML file such as
    // mapper/timi-server/blog/x.xml on the classpath is loaded.
    mapperLocations.add("classpath:mapper/timi-server/**/*.xml"); // mapper 配置文件包路径
    // getResources returns every resource matching the pattern and an empty array when none match,
    // so all matches from each pattern are gathered into one list.
    for (String mapperLocation : mapperLocations) {
      resources.addAll(List.of(resolver.getResources(mapperLocation)));
    }
    // The alias packages follow the same module order as the @MapperScan list; a module added to
    // one list should be added to the other so its XML can refer to entities by short name.
    final String[] typeAliases = {
      "com.quameria.api.modules.git.entity",
      "com.quameria.api.modules.gao.entity",
      "com.quameria.api.modules.bill.entity",
      "com.quameria.api.modules.user.entity",
      "com.quameria.api.modules.blog.entity",
      "com.quameria.api.modules.lyric.entity",
      "com.quameria.api.modules.mirror.entity",
      "com.quameria.api.modules.system.entity",
      "com.quameria.api.modules.common.entity",
      "com.quameria.api.modules.journal.entity",
      "com.quameria.api.modules.minecraft.entity"
    };
    final String[] typeHandlers = {
      "com.quameria.spring.handler"
    };
    final SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
    bean.setDataSource(datasource);
    bean.setConfiguration(config);
    bean.setMapperLocations(resources.toArray(new Resource[]{}));
    // Joined with commas, since setTypeAliasesPackage takes a comma-separated list of packages.
    bean.setTypeAliasesPackage(String.join(",", typeAliases)); // 扫描 entity 包路径
    bean.setTypeHandlersPackage(String.join(",", typeHandlers)); // 扫描类型处理器包路径
    return bean.getObject();
  }

  // Thread-safe template over the primary factory; @Primary makes it the default
  // SqlSessionTemplate.
  @Bean("timiServerSqlSessionTemplate")
  @Primary
  public SqlSessionTemplate primarySqlSessionTemplate(@Qualifier("timiServerSqlSessionFactory") SqlSessionFactory sessionfactory) {
    return new SqlSessionTemplate(sessionfactory);
  }

  // Wraps the same pool as the session factory, so its transactions include this factory's mapper
  // calls.
  @Bean(name = "timiServerTransactionManager")
  public PlatformTransactionManager txManager(@Qualifier("timiServerDataSource") DataSource dataSource) {
    return new DataSourceTransactionManager(dataSource);
  }

}
