// Stands in for the maker's com.quameria.java.bean.BasePage: page index (from zero) and size, with the SQL offset and limit.
package com.quameria.java.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BasePage {

    protected long index = 0;
    protected long size = 10;

    public long getOffset() {
        return index * size;
    }

    public long getLimit() {
        return size;
    }
}
