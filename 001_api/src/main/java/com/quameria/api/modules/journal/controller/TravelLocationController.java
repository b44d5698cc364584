/*
 * Registers a REST controller under /journal/travel/location that declares no handler methods, so
 * it maps no requests.
 */
package com.quameria.api.modules.journal.controller;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/journal/travel/location")
@RequiredArgsConstructor
public class TravelLocationController {

}
