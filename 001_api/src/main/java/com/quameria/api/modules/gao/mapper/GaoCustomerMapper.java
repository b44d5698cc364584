/*
 * Declares customer queries beyond those inherited from BaseMapper with String ids: a batch fetch
 * by ids, daily new-customer and gender statistics per store, and a count before a start time.
 * Each @Param name is the placeholder its statement binds to.
 */
package com.quameria.api.modules.gao.mapper;

import com.quameria.api.modules.gao.entity.GaoCustomer;
import com.quameria.api.modules.gao.vo.GaoCustomerDailyStateView;
import com.quameria.api.modules.gao.vo.GaoCustomerGenderStatView;
import com.quameria.api.modules.gao.vo.GaoCustomerPage;
import com.quameria.spring.mapper.BaseMapper;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface GaoCustomerMapper extends BaseMapper<GaoCustomer, String> {

  List<GaoCustomer> selectByIdList(Collection<String> idList);

  List<GaoCustomerDailyStateView> stateDailyNewCustomer(@Param("storeId") String storeId, @Param("beginCreatedAt") Long beginCreatedAt, @Param("endCreatedAt") Long endCreatedAt);

  Long countCreatedBefore(@Param("storeId") String storeId, @Param("beginCreatedAt") Long beginCreatedAt);

  List<GaoCustomerGenderStatView> stateGender(@Param("storeId") String storeId);

  /**
   * countByQuery and selectByQuery take the same page object, so one set of filters yields both
   * the total and the current page.
   */
  long countByQuery(GaoCustomerPage page);

  List<GaoCustomer> selectByQuery(GaoCustomerPage page);

}
