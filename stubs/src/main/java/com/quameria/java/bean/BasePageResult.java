// Stands in for the maker's com.quameria.java.bean.BasePageResult: one page of rows and the total count.
package com.quameria.java.bean;

import com.fasterxml.jackson.annotation.JsonView;

import java.util.List;

import lombok.Data;

@Data
public class BasePageResult<T> {

    @JsonView(Object.class)
    protected List<T> list;
    @JsonView(Object.class)
    protected long total;
}
