/*
 * Creates, updates and removes user accounts while keeping name, verified email and phone number
 * from clashing with another user. create validates the password pattern and uniqueness, copies
 * the accepted fields into a fresh entity with defaults and a hashed password, and writes the
 * generated id back onto the caller's object. update checks only values that differ from the
 * stored ones, then hands the caller's object to the base update. verifyEmail and verifyPhoneNo
 * stamp the current time and go through update. The account named "System" can't be renamed,
 * deleted or destroyed.
 */
package com.quameria.api.modules.user.service.implement;

import com.quameria.api.modules.common.bean.ImageType;
import com.quameria.api.modules.user.entity.User;
import com.quameria.api.modules.user.mapper.UserMapper;
import com.quameria.api.modules.user.service.UserService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;
import com.quameria.utils.Digest;
import com.quameria.utils.Regex;
import com.quameria.utils.Time;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * 用户服务实现
 */
@Slf4j
@Service
@RequiredArgsConstructor(onConstructor_ = @Lazy)
public class UserServiceImplement extends AbstractEntityService<User, String> implements UserService, TimiJava {

    private final UserMapper mapper;

    @Override
    protected BaseMapper<User, String> mapper() {
        return mapper;
    }

    @Override
    public void create(User user) {
        // Passwords must be 6 to 32 characters with at least one letter and one digit, drawn only
        // from letters, digits and the listed ASCII punctuation. "abc123" passes, "abcdef" fails
        // for lack of a digit, and "ab 123" fails because of the space.
        TimiException.requiredTrue(Regex.isMatch("^(?=.*[a-zA-Z])(?=.*\\d)[a-zA-Z0-9!#$%&()*+,\\-./:;<=>?@\\[\\]\\^_`{|}~]{6,32}$", user.getPassword()), "invalid password");
        User byName = getByName(user.getName());
        TimiException.requiredNull(byName, "existed user name");
        if (TimiJava.isNotEmpty(user.getEmail())) {
            // Only an address already held as verified blocks creation.
            User byEmail = getByVerifiedEmail(user.getEmail());
            TimiException.requiredNull(byEmail, "existed email");
        }
        if (TimiJava.isNotEmpty(user.getPhoneNo())) {
            TimiException.requiredTrue(user.isValidPhone(), "invalid phone");
            User byPhoneNo = getByPhoneNo(user.getPhoneNo());
            TimiException.requiredNull(byPhoneNo, "existed phone number");
        }
        // Only the fields copied below are stored by this call; anything else on the input object
        // is ignored.
        User dbUser = new User();
        dbUser.setName(user.getName());
        dbUser.setNick(TimiJava.defaultIfEmpty(user.getNick(), user.getName()));
        dbUser.setWrapperType(TimiJava.defaultIfNull(user.getWrapperType(), ImageType.PIXELATED));
        dbUser.setAvatarType(TimiJava.defaultIfNull(user.getAvatarType(), ImageType.PIXELATED));
        // Only the argon2id digest is stored, never the plain password.
        dbUser.setPassword(Digest.argon2id(user.getPassword()));
        dbUser.setEmail(user.getEmail());
        dbUser.setPhoneNo(user.getPhoneNo());
        // 默认 0 EXP
        dbUser.setExp(TimiJava.defaultIfNull(user.getExp(), 0));
        super.create(dbUser);
        // 返回 id
        user.setId(dbUser.getId());
    }

    @Override
    public void update(User user) {
        User dbUser = get(user.getId());
        // Empty inputs fall back to the stored values. These merged values serve only the checks
        // below, because super.update receives the caller's object as passed.
        String name = TimiJava.defaultIfEmpty(user.getName(), dbUser.getName());
        String email = TimiJava.defaultIfEmpty(user.getEmail(), dbUser.getEmail());
        String phoneNo = TimiJava.defaultIfEmpty(user.getPhoneNo(), dbUser.getPhoneNo());
        // A rename is rejected if another user holds the name. It is also rejected when the stored
        // name is "System"; the uniqueness check runs first.
        if (!dbUser.getName().equals(name)) {
            User byName = getByName(name);
            TimiException.requiredTrue(byName == null || byName.getId().equals(dbUser.getId()), "existed user name");
            TimiException.requiredTrue(!dbUser.getName().equals("System"), "invalid action");
        }
        if (TimiJava.isNotEmpty(email) && !email.equals(dbUser.getEmail())) {
            User byEmail = getByVerifiedEmail(email);
            TimiException.requiredTrue(byEmail == null || byEmail.getId().equals(dbUser.getId()), "existed email");
        }
        if (TimiJava.isNotEmpty(phoneNo)) {
            // Example: 13800000000 passes and 12000000000 fails. The check runs even when the
            // number is unchanged, so a stored number outside this pattern blocks every update of
            // that user.
            TimiException.requiredTrue(Regex.isMatch("^1[3-9]\\d{9}$", phoneNo), "invalid phone");
            if (!phoneNo.equals(dbUser.getPhoneNo())) {
                User byPhoneNo = getByPhoneNo(phoneNo);
                TimiException.requiredTrue(byPhoneNo == null || byPhoneNo.getId().equals(dbUser.getId()), "existed phone number");
            }
        }
        super.update(user);
    }

    @Override
    public void delete(String id) {
        User user = get(id);
        TimiException.requiredTrue(!user.getName().equals("System"), "invalid action");
        super.delete(id);
    }

    @Override
    public void destroy(String id) {
        User user = get(id);
        TimiException.requiredTrue(!user.getName().equals("System"), "invalid action");
        super.destroy(id);
    }

    @Override
    public User getByName(String name) {
        User example = new User();
        example.setName(name);
        return mapper.selectByExample(example);
    }

    @Override
    public User getByEmail(String email) {
        return mapper.selectByEmail(email);
    }

    @Override
    public User getByVerifiedEmail(String email) {
        return mapper.selectByVerifiedEmail(email);
    }

    @Override
    public User getByPhoneNo(String phoneNo) {
        return mapper.selectByPhoneNo(phoneNo);
    }

    @Override
    public User getByVerifiedPhoneNo(String phoneNo) {
        return mapper.selectByVerifiedPhoneNo(phoneNo);
    }

    @Override
    public void verifyEmail(String id) {
        User user = get(id);
        user.setEmailVerifyAt(Time.now());
        // Passes the fully loaded entity, so name, email and phone equal the stored ones and only
        // the phone pattern check applies.
        update(user);
    }

    @Override
    public void verifyPhoneNo(String id) {
        User user = get(id);
        user.setPhoneNoVerifyAt(Time.now());
        update(user);
    }

    @Override
    public Map<String, User> mapByIdList(Collection<String> idList) {
        // Ids are copied into a HashSet so duplicates are queried once; the result is keyed by
        // user id.
        return mapper.listByIdList(new HashSet<>(idList)).stream()
                .collect(Collectors.toMap(User::getId, Function.identity()));
    }

}
