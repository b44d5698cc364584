/*
 * Reads and replaces settings keyed by bizType, bizId and code. updateByBizId treats the given
 * list as the full new set for one bizType and bizId. Stored codes missing from the list are
 * deleted, new codes are created and matching codes are updated in place.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.entity.Setting;
import com.quameria.api.modules.common.mapper.SettingMapper;
import com.quameria.api.modules.common.service.SettingService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 设置
 */
@Slf4j
@RequiredArgsConstructor
@Service
public class SettingServiceImplement extends AbstractEntityService<Setting, String> implements SettingService {

	@Override
	protected BaseMapper<Setting, String> mapper() {
		return mapper;
	}

	private final SettingMapper mapper;

	@Override
	public Setting getByCode(String bizType, String bizId, String code) {
		Setting setting = new Setting();
		setting.setBizType(bizType);
		setting.setBizId(bizId);
		setting.setCode(code);
		// All three fields form the example, so the result is the setting with that code for that
		// bizType and bizId.
		return mapper.selectByExample(setting);
	}

	@Override
	public List<Setting> listByBizId(String bizType, String bizId) {
		Setting setting = new Setting();
		setting.setBizType(bizType);
		setting.setBizId(bizId);
		return mapper.selectAllByExample(setting);
	}

	@Transactional("timiServerTransactionManager")
	@Override
	public void updateByBizId(String bizType, String bizId, List<Setting> list) {
		TimiException.required(bizType, "not found bizType");
		// A null list is taken as empty, which deletes every stored setting for this bizType and
		// bizId.
		list = TimiJava.defaultIfNull(list, new ArrayList<>());
		List<Setting> dbList = listByBizId(bizType, bizId);
		Map<String, Setting> dbMap = new HashMap<>(dbList.size());
		for (Setting item : dbList) {
			dbMap.put(item.getCode(), item);
		}

		Map<String, Setting> map = new HashMap<>(list.size());
		// Input items are keyed by code, so when two items share a code the later one wins; a null
		// code fails before anything is deleted.
		for (Setting item : list) {
			TimiException.required(item.getCode(), "not found code");
			item.setBizType(bizType);
			item.setBizId(bizId);
			map.put(item.getCode(), item);
		}

		// Rows are matched only by code, so renaming a code deletes the old row and creates a new
		// one.
		for (Setting dbSetting : dbList) {
			if (!map.containsKey(dbSetting.getCode())) {
				delete(dbSetting.getId());
			}
		}

		for (Setting setting : map.values()) {
			Setting dbSetting = dbMap.get(setting.getCode());
			if (dbSetting == null) {
				create(setting);
			} else {
				// A fresh object takes its id and creation time from the stored row, so any id on
				// the input is ignored. Only the fields listed below are written.
				Setting update = new Setting();
				update.setId(dbSetting.getId());
				update.setBizType(bizType);
				update.setBizId(bizId);
				update.setCode(setting.getCode());
				update.setValue(setting.getValue());
				update.setValueType(setting.getValueType());
				update.setValueArgs(setting.getValueArgs());
				update.setDescription(setting.getDescription());
				update.setIsPrivate(setting.getIsPrivate());
				update.setCreatedAt(dbSetting.getCreatedAt());
				mapper.update(update);
			}
		}
	}

	@Override
	public void deleteByBizId(String bizType, String bizId) {
		Setting example = new Setting();
		example.setBizType(bizType);
		example.setBizId(bizId);
		// Removes every setting matching bizType and bizId in one mapper call, without going
		// through the per-row delete.
		mapper.deleteAllByExample(example);
	}
}
