package com.vmware.loginsight.daemon;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class JoinTokenManager {

    private static final int TOKEN_LENGTH = 16;
    private static final String UUID_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    protected long TOKEN_EXPIRE_INTERVAL = TimeUnit.MINUTES.toMillis(10);
    private static final int TOKENS_MAX_COUNT = 36;
    private static JoinTokenManager instance = null;
    private final Map<char[], ScheduledFuture<?>> tokenContainer = new HashMap<>();
    private final SecureRandom secureRandom = new SecureRandom();
    private final ScheduledExecutorService cleanupScheduler =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Singleton; use getInstance().
     */
    protected JoinTokenManager() {}

    public static synchronized JoinTokenManager getInstance() {
        if (instance == null) {
            instance = new JoinTokenManager();
        }

        return instance;
    }
    
    public synchronized String generateToken() {
        char[] token = new char[TOKEN_LENGTH];
        
        for (int i = 0; i < TOKEN_LENGTH; i++) {
            int index = secureRandom.nextInt(UUID_CHARS.length());
            token[i] = UUID_CHARS.charAt(index);
        }

        ScheduledFuture<?> task =
                cleanupScheduler.schedule(() -> removeToken(token), TOKEN_EXPIRE_INTERVAL,
                        TimeUnit.MILLISECONDS);
        tokenContainer.put(token, task);

        return String.copyValueOf(token);
    }
    
    public synchronized boolean validateToken(String token) {
        boolean result = false;

        for (char[] chars : tokenContainer.keySet()) {
            if (Arrays.equals(chars, token.toCharArray())) {
                removeToken(chars);
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean isTokensMaxCountReached() {
        return tokenContainer.size() == TOKENS_MAX_COUNT;
    }

    private synchronized void removeToken(char[] token) {
        ScheduledFuture<?> task = tokenContainer.remove(token);
        if (task != null) {
            task.cancel(false);
        }
        Arrays.fill(token, '\u0000');
    }
}
