/*
 * Uses a standalone MockMvc with a four-endpoint controller and both global advices. It checks the
 * JSON envelope for a normal result, for a TimiException whose message code the resolver knows,
 * for one whose code it does not know, and for an unexpected exception. The resolver is a lambda
 * that localizes only no.access and returns null for any other code.
 */
package com.quameria.spring.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.lang.MultilingualResolver;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The Response envelope that GlobalReturnHandler and GlobalExceptionHandler write.
 */
class GlobalHandlersTest {

    @RestController
    static class DemoController {

        @GetMapping("/ok")
        public Map<String, Object> ok() {
            return Map.of("name", "lamp");
        }

        @GetMapping("/refused")
        public Map<String, Object> refused() {
            // The second argument is a message code, which the handler looks up through the
            // resolver for the request's language.
            throw new TimiException(TimiCode.PERMISSION_ERROR, "no.access");
        }

        @GetMapping("/unknown")
        public Map<String, Object> unknown() {
            throw new TimiException(TimiCode.ARG_BAD, "raw text");
        }

        @GetMapping("/broken")
        public Map<String, Object> broken() {
            throw new IllegalStateException("internal detail");
        }
    }

    @Test
    void resultsAndThrownTimiExceptionsComeBackInTheEnvelope() throws Exception {
        StaticListableBeanFactory beans = new StaticListableBeanFactory();
        // The outer lambda takes the language and the inner one takes the code and arguments. The
        // en-US header reaches it as en_US, the Locale string form.
        MultilingualResolver resolver = language -> (code, args) -> "no.access".equals(code) ? "denied (" + language + ")" : null;
        beans.addBean("resolver", resolver);
        // The handler takes an ObjectProvider, so a bean factory holding only this resolver is
        // enough.
        GlobalExceptionHandler exceptionHandler = new GlobalExceptionHandler(beans.getBeanProvider(MultilingualResolver.class));
        // env is not set by the constructor, so the test sets it by reflection.
        ReflectionTestUtils.setField(exceptionHandler, "env", "test");
        // standaloneSetup does no component scanning, so both advices are registered here;
        // GlobalReturnHandler wraps plain controller results.
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new DemoController())
                .setControllerAdvice(exceptionHandler, new GlobalReturnHandler(new ObjectMapper()))
                .build();

        // A plain Map result comes back wrapped, with code SUCCESS and the map under data.
        mvc.perform(get("/ok")).andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(TimiCode.SUCCESS.getCode()))
                .andExpect(jsonPath("$.data.name").value("lamp"));
        // The localized text replaces the code in message while messageCode keeps the code, and
        // data is empty on errors.
        mvc.perform(get("/refused").header("Accept-Language", "en-US"))
                .andExpect(jsonPath("$.code").value(TimiCode.PERMISSION_ERROR.getCode()))
                .andExpect(jsonPath("$.messageCode").value("no.access"))
                .andExpect(jsonPath("$.message").value("denied (en_US)"))
                .andExpect(jsonPath("$.data").isEmpty());
        // a code the resolver doesn't know keeps its raw text
        mvc.perform(get("/unknown"))
                .andExpect(jsonPath("$.code").value(TimiCode.ARG_BAD.getCode()))
                .andExpect(jsonPath("$.message").value("raw text"));
        // anything else is a generic error that hides its detail
        mvc.perform(get("/broken"))
                .andExpect(jsonPath("$.code").value(TimiCode.ERROR.getCode()))
                .andExpect(jsonPath("$.messageCode").value("service.error"));
    }
}
