/*
 * Verifies signed JSON Web Tokens against public keys configured per origin and exposes the
 * verified subject and validity window. initTrustedSources splits each "origin=json" entry and
 * hands it to addSource, which builds a JWTSource and fills two static maps that the whole class
 * shares: trustedSources (origin to its list of sources) and kidKeyMap (key id to key).
 * getEncodedJwtOrNullFrom finds the raw token on a request; the constructor then parses it with a
 * CustomKeyLocator, which picks the key from those maps by origin and header kid, and checks
 * issuer, subject, issue time and expiry. Both maps are plain HashMaps, read and written without
 * locking.
 */
package inform.agent.web;

import inform.adt.Strings;
import inform.agent.Core;
import inform.agent.Ini;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.LocatorAdapter;
import io.jsonwebtoken.ProtectedHeader;
import io.jsonwebtoken.io.DeserializationException;
import io.jsonwebtoken.jackson.io.JacksonDeserializer;
import io.jsonwebtoken.security.Jwk;
import io.jsonwebtoken.security.Jwks;
import io.jsonwebtoken.security.MalformedKeyException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class JWT {

    /**
     * Passing this as the origin skips the issuer prefix check in the constructor, makes
     * CustomKeyLocator take the origin from the token's own iss, and makes isSourceTrusted return
     * true.
     */
    public static final String DEFAULT_TRUSTED_ORIGIN = "^__DEFAULT_TRUSTED_ORIGIN__^";
    /**
     * Returned by getUntrustedOrigin when the payload cannot be decoded; key lookup with it finds
     * nothing unless an origin with exactly this text was configured.
     */
    public static final String DEFAULT_UNTRUSTED_ORIGIN = "^__UNKNOWN-IMPOSSIBLE-ORIGIN__^";
    public static final String COOKIE_NAME = "ASMOJWT";
    public static final String HEADER_NAME = "X-Asmo-JWT";
    public static final String HEADER_ERROR_NAME = "X-Asmo-JWT-Error";
    /**
     * Query parameter holding a Base64url-encoded session id under which HttpServer keeps an
     * encoded token.
     */
    private static final String OTT_PARAMETER_NAME = "jwtott";
    private static final Map<String, List<JWT.JWTSource>> trustedSources = new HashMap<>();
    /**
     * Keyed by the configured kid, or by "origin_N" for sources without one; on a duplicate id the
     * first registered key stays. Read only on the DEFAULT_TRUSTED_ORIGIN path.
     */
    private static final Map<String, Key> kidKeyMap = new HashMap<>();
    public final String username;
    public final Instant issuedAt;
    public final Instant expireAt;
    // max allowed lifetime: timestamp milliseconds for 1 hour
    private static final int MAX_JWT_LIFETIME_MILLISECONDS = 3600_000;
    // workaround for jWT issued in future with less than this much of time offset
    private static final int MAX_JWT_DESYNC_TIME_THRESHOLD_MILLISECONDS = 10_000;

    private static final Pattern PATTERN_HTTPS = Pattern.compile("^https://");
    // Strips the PEM armor lines and line breaks, leaving the Base64 encoded key
    private static final Pattern PATTERN_PEM_X509_PKCS8_BASE64_PUBLIC_KEY_EXTRACTOR = Pattern.compile("(-+(BEGIN|END) PUBLIC KEY-+|\n|\r)");

    /**
     * The signature is checked inside parseSignedClaims with the key the locator returns; every
     * check after that throws JwtException, so the final fields are set only when all of them
     * pass.
     */
    public JWT(String encodedJWT, String origin) throws JwtException {
        Jws<Claims> jws = Jwts.parser()
                .keyLocator(new JWT.CustomKeyLocator(origin, encodedJWT))
                .build().parseSignedClaims(encodedJWT);
        var header = jws.getHeader();
        var payload = jws.getPayload();
        // Check issuer: it must start with the authorizing origin
        String iss = payload.getIssuer();
        // An issuer that Strings.isVoid flags ends verification before the origin comparison,
        // which would otherwise call startsWith on it.
        if (Strings.isVoid(iss))
            throw new JwtException("empty Issuer is not allowed, is payload encoded=" + header.isPayloadEncoded()
                                           + " origin: " + origin + ", kid: " + header.getKeyId()
            );
        if (!DEFAULT_TRUSTED_ORIGIN.equals(origin))
        {
            if (!iss.startsWith(origin))
                throw new JwtException("JWT origin (" + origin + ") is not the issuer (" + iss + ") " +
                                               "therefore not trusted, kid: " + header.getKeyId()
                );
        }
        // check subject - it's the username
        String sub = payload.getSubject();
        if (Strings.isVoid(sub))
            throw new JwtException("empty JWT subject is not allowed, " +
                                           "origin: " + origin + ", kid: " + header.getKeyId()
            );
        // check issuedAt time
        Date issuedDate = payload.getIssuedAt();
        // iat is required because issuedAt is final and feeds the issued-in-future check below.
        if (null == issuedDate)
            throw new JwtException("JWT must have iat field, " +
                                           "origin: " + origin + ", kid: " + header.getKeyId()
            );
        issuedAt = issuedDate.toInstant();
        // Check expiration date, capped at the maximum allowed lifetime
        long now = System.currentTimeMillis();
        // Expiry is capped at now plus 3,600,000 ms, counted from verification time rather than
        // from iat: a token whose exp lies two days ahead, or that has no exp, gets expireAt = now
        // + 1 h.
        Date maxJWTExpireTime = new Date(now + MAX_JWT_LIFETIME_MILLISECONDS);
        Date expire = payload.getExpiration();
        if (null == expire || expire.after(maxJWTExpireTime))
            expire = maxJWTExpireTime;
        expireAt = expire.toInstant();

        // Positive when iat lies in the past; negative by the number of milliseconds it lies
        // ahead.
        long delta = now - issuedAt.toEpochMilli();
        // isExpired reads the clock again, a moment after now.
        if (isExpired())
        {
            throw new JwtException("JWT is too old (" + (now - expireAt.toEpochMilli())
                                           + "ms after expiration, iat: " + issuedAt + " ), " +
                                           "origin: " + origin + ", kid: " + header.getKeyId()
            );
        }
        // in case of desync it could be that jwt created in future
        else if (delta < -MAX_JWT_DESYNC_TIME_THRESHOLD_MILLISECONDS)
        {
            throw new JwtException("JWT issued in future (+" + -delta + "ms) cannot be accepted), "
                                           +
                                           "origin: " + origin + ", kid: " + header.getKeyId()
            );
        }

        username = jws.getPayload().getSubject();

    }

    /**
     * Strictly before the current instant, so a token expiring exactly now still counts as live.
     */
    public boolean isExpired() {
        return expireAt.isBefore(Instant.now());
    }

    /**
     * Difference in whole epoch seconds, clamped so an expired token reports 0 rather than a
     * negative count.
     */
    public long secondsToLive(){
        long secondsLeft = expireAt.getEpochSecond() - Instant.now().getEpochSecond();
        return secondsLeft <= 0 ? 0 : secondsLeft;
    }

    /**
     * A source whose configuration fails to parse is logged and skipped, leaving both maps
     * untouched; the origin is stored exactly as given.
     */
    public static void addSource(String origin, String json, Path keysDirPath) {
        JWTSource source;
        try {
            source = new JWTSource( json, keysDirPath);
        } catch (DeserializationException e) {
            Core.logger.error("bad jwt_source {}: {}", origin, e.getMessage());
            return;
        }
        // Appending keeps configuration order, which getVerificationKeyBy relies on when a token
        // has no kid and it takes the first source.
        if (trustedSources.containsKey(origin))
            trustedSources.get(origin).add(source);
        else
        {
            var authorities = new ArrayList<JWT.JWTSource>();
            authorities.add(source);
            trustedSources.put(origin, authorities);
        }
        // keep track of JWT sources/keys by assembled unique key id
        String mapKid = source.kid;
        if (Strings.isVoid(mapKid)) {
            var authorities = trustedSources.get(origin);
            // Uses the list size after the append, so the second kid-less source under "idp"
            // becomes "idp_2".
            mapKid = origin + "_" + authorities.size();
        }
        // A duplicate id still leaves the source in the origin's list, so it remains reachable by
        // origin, just not through kidKeyMap.
        if (kidKeyMap.containsKey(mapKid)) {
            Core.logger.error(
                    "bad jwt_source " + origin + " config: duplicated key with id: " + mapKid +
                            " iss: " + source.iss + ", won't be accessible by kid"
                                );
        }
        else kidKeyMap.put(mapKid, source.key);
    }
    public static boolean isSourceTrusted(String origin) {
        return DEFAULT_TRUSTED_ORIGIN.equals(origin) || trustedSources.containsKey( PATTERN_HTTPS.matcher(origin).replaceFirst("") );
    }

    /**
     * Returns the first token found, unverified, in this order: one-time token, cookie, X-Asmo-JWT
     * header, Authorization Bearer header, session attribute; returns null at once when no keys
     * directory is configured.
     */
    public static String getEncodedJwtOrNullFrom(HttpServletRequest request) {
        if (Strings.isVoid(Ini.jwtKeysDir))
            return null;
        String jwt = null;
        String ott = request.getParameter(OTT_PARAMETER_NAME);
        if (!Strings.isVoid(ott))
        {
            try
            {
                // Decodes with the platform default charset.
                String authSessionId = new String(Base64.getUrlDecoder().decode(ott));
                jwt = HttpServer.popJwtFromSession(authSessionId);
            }
            catch (IllegalArgumentException e)
            {
                Core.logger.warn("trying to auth with bad ott {}", ott);
                // A malformed one-time token ends the lookup with null even if a cookie or header
                // carries a token.
                return null;
            }
        }
        if (!Strings.isVoid(jwt))
        {
            // Creates the session if needed and stores the token, so later requests without the
            // parameter find it through the final session fallback.
            final var session = request.getSession(true);
            session.setAttribute("__asmo_encoded_jwt", jwt);
            return jwt;
        }
        final var cookies = request.getCookies();
        Optional<Cookie> jwtCookie =
                cookies == null ? Optional.empty()
                : Arrays.stream(cookies).filter(cookie -> JWT.COOKIE_NAME.equals(cookie.getName())).findFirst();
        jwt = jwtCookie.map(Cookie::getValue).orElse(null);
        if (null == jwt)
        {
            jwt = request.getHeader(HEADER_NAME);
            if (null == jwt)
            {
                String auth = request.getHeader("Authorization");
                final var auth_prefix = "Bearer ";
                // Case-sensitive prefix with exactly one space.
                if (null != auth && auth.startsWith(auth_prefix))
                {
                    jwt = auth.substring(auth_prefix.length());
                }
            }
        }
        if (null == jwt)
        {
            // getSession(true) creates a session even for a request that carries no token at all.
            final var session = request.getSession(true);
            jwt = (String) session.getAttribute("__asmo_encoded_jwt");
        }
        return jwt;
    }

    /**
     * Each entry is split at its first '=', so the JSON part may contain '=' but the origin
     * cannot, e.g. idp.example={"key_file":"idp.pem","kty":"RSA"}.
     */
    public static void initTrustedSources(String[] authoritiesConfs, String keysDir)
    {
        // Nothing to load leaves both maps as they were.
        if (null == authoritiesConfs || authoritiesConfs.length == 0) return;
        Path keysDirPath = Path.of(keysDir);
        if (!keysDirPath.toFile().isDirectory())
        {
            Core.logger.error("Found {} trusted jwt keys in config, but no directory for them found ({})",
                              authoritiesConfs.length, keysDir);
            return;
        }
        for(String conf : authoritiesConfs)
        {
            int separatorIndex = conf.indexOf('=');
            // Rejects entries with no '=' or with nothing after it; an empty origin (an '=' at
            // index 0) is still accepted.
            if (-1 == separatorIndex || separatorIndex == conf.length() - 1)
            {
                Core.logger.error("bad jwt source configuration {}", conf);
                continue;
            }
            String origin = conf.substring(0, separatorIndex);
            String jsonConf = conf.substring(separatorIndex + 1);
            addSource(origin, jsonConf, keysDirPath);
        }
        // Counts distinct origins, not individual sources.
        Core.logger.info("Loaded {} trusted JWT sources", trustedSources.size());
    }

    /**
     * Used only for DEFAULT_TRUSTED_ORIGIN; a missing or unknown kid yields null, which makes
     * parsing fail.
     */
    private static Key getVerificationKeyBy(String kid) {
        if (!Strings.isVoid(kid) && kidKeyMap.containsKey(kid))
            return kidKeyMap.get(kid);
        return null;
    }
    /**
     * Origin path: no kid takes the first configured source; a kid takes the exact match, else the
     * last kid-less source; null when nothing fits.
     */
    private static Key getVerificationKeyBy(String origin, String kid) {
        if (DEFAULT_TRUSTED_ORIGIN.equals(origin))
            return getVerificationKeyBy(kid);
        origin = PATTERN_HTTPS.matcher(origin).replaceFirst("");
        if (!trustedSources.containsKey(origin))
            return null;
        // Only a null kid takes this shortcut; an empty kid goes through the loop and can only hit
        // the kid-less fallback.
        if (null == kid)
            return trustedSources.get(origin).get(0).key;
        Key possibleKey = null;
        for(var source : trustedSources.get(origin))
        {
            if (Strings.isVoid(source.kid))
            {
                // Overwritten on each kid-less source, so the last one in the list wins.
                possibleKey = source.key;
                continue;
            }
            // exact match
            if (source.kid.equals(kid))
            {
                return source.key;
            }
        }
        // no exact match: fall back to a source without kid, if any
        return possibleKey;
    }


    /**
     * The parser calls locate with the token header before checking the signature, so the origin
     * chosen here only selects a key; the signature must still verify with it.
     */
    private static final class CustomKeyLocator extends LocatorAdapter<Key> {

        private final String origin;

        public CustomKeyLocator(String origin, String encodedJWT) {
            // The origin comes from the token's own unverified iss, resolved once when the locator
            // is built.
            if (DEFAULT_TRUSTED_ORIGIN.equals(origin))
                this.origin = getUntrustedOrigin(encodedJWT);
            else this.origin = origin;
        }

        public static String getUntrustedOrigin(String encodedJWT)
        {
            int signatureStartIndex = encodedJWT.lastIndexOf('.');
            if (signatureStartIndex == -1)
                throw new JwtException("JWT without signatures is not allowed");
            int headerStartIndex = encodedJWT.indexOf('.');
            // A single dot gives the same first and last index, leaving no separate signature
            // segment.
            if (headerStartIndex == signatureStartIndex)
                throw new JwtException("JWT without signatures is not allowed");
            // For a compact "header.payload.signature" this is the payload; with more dots it is
            // everything between the first and last.
            String untrustedJWTBase64 = encodedJWT.substring(headerStartIndex + 1, signatureStartIndex);
            String untrustedJWTJson = null;
            try {
                untrustedJWTJson = new String(Base64.getUrlDecoder().decode(untrustedJWTBase64), StandardCharsets.UTF_8);
            }
            catch (IllegalArgumentException ignored){
                return DEFAULT_UNTRUSTED_ORIGIN;
            }
            JacksonDeserializer<Map<String, String>> des = new JacksonDeserializer<>();
            String untrustedIss = null;
            try {
                untrustedIss = des.deserialize(untrustedJWTJson.getBytes()).get("iss");
            }
            catch (DeserializationException ignored)
            {
                return DEFAULT_UNTRUSTED_ORIGIN;
            }
            // strip the https scheme, keeping hostname and possible port
            String untrustedOrigin = PATTERN_HTTPS.matcher(untrustedIss).replaceFirst("");
            // strip the path
            int pathIndex = untrustedOrigin.indexOf('/');
            if (-1 != pathIndex)
                untrustedOrigin = untrustedOrigin.substring(0, pathIndex);
            return untrustedOrigin;
        }

        @Override
        public Key locate(ProtectedHeader header) {
            // May be null when the header carries no kid.
            var keyId = header.getKeyId();
            return JWT.getVerificationKeyBy(origin, keyId);
        }
    }

    /**
     * One configured source: iss and kid copied from its JSON, key loaded from key_file under the
     * keys directory; kty names the KeyFactory algorithm for non-JWK files.
     */
    private static class JWTSource
    {
        public String iss;
        public String kid;
        public Key key;

        public JWTSource(String json, Path keysDir) throws DeserializationException {
            JacksonDeserializer<Map<String, String>> des = new JacksonDeserializer<>();
            var sourceConfig = des.deserialize(json.getBytes());
            iss = sourceConfig.get("iss");
            kid = sourceConfig.get("kid");
            String key_file = sourceConfig.get("key_file");
            if (null == key_file) throw new DeserializationException("jwt key parameter key_file must be present");
            // key_file is resolved relative to the keys directory.
            Path keyFilePath = Path.of(keysDir.toString(), key_file);
            if (!keyFilePath.toFile().isFile())
                throw new DeserializationException("Couldn't read jwt source key " + keyFilePath);
            // it's a json jwk file
            if (key_file.endsWith(".json") || key_file.endsWith(".jwk"))
            {
                String keyJson;
                try { keyJson = Files.readString(keyFilePath); }
                catch (IOException e) { throw new DeserializationException("Couldn't read trusted jwt key file " + keyFilePath); }
                try{
                    Jwk<?> jwk = Jwks.parser().build().parse(keyJson);
                    // only asymmetric signature algorithms are accepted
                    var keyAlgorithm = jwk.getAlgorithm();
                    // Only asymmetric algorithm names pass, e.g. "RS256" or "ES384"; "HS256" or a
                    // JWK with no alg is refused.
                    if (keyAlgorithm != null && (keyAlgorithm.startsWith("RS") || keyAlgorithm.startsWith("ES") || keyAlgorithm.startsWith("PS")))
                        key = jwk.toKey();
                    else throw new DeserializationException("JWT verification with algorithm " + keyAlgorithm + " is prohibited");
                } catch (MalformedKeyException e) {
                    throw new DeserializationException("Bad jwk content " + key_file + ": " + e.getMessage());
                }
            }
            // assume key is in PEM or DER format (PEM means extra headers, DER means encoded binary)
            else
            {
                String keyPem = null;
                // read text in case of PEM key
                try {
                    // readString decodes as UTF-8 and throws on malformed bytes, as binary DER
                    // usually contains, leaving keyPem null so the raw-bytes branch is taken.
                    keyPem = Files.readString(keyFilePath);
                }
                catch (IOException ignored) { }
                try {
                    if (null != keyPem)
                        key = readPublicKeyPEM_X509(keyPem, sourceConfig.get("kty"));
                    else
                    {
                        byte[] keyContent = Files.readAllBytes(keyFilePath);
                        key = readPublicKeyDER_X509(keyContent, sourceConfig.get("kty"));
                    }
                } catch (NoSuchAlgorithmException e) {
                    throw new DeserializationException("Unknown key algorithm " + sourceConfig.get("kty") + "for key " + keyFilePath);
                } catch (InvalidKeySpecException e) {
                    throw new DeserializationException("Unknown key format " + keyFilePath);
                }
                catch (IOException e) {
                    throw new DeserializationException("Error while reading key " + keyFilePath);
                }
                catch (IllegalArgumentException e) {
                    // Certificate armor is not removed by the PEM pattern, so Base64 decoding of a
                    // certificate file throws here; the message tells that case apart.
                    boolean isX509Cert = keyPem !=  null && keyPem.startsWith("-----BEGIN CERTIFICATE-----");
                    throw new DeserializationException("Not valid " + ( keyPem == null ? "DER" : "PEM" )
                     + " encoded public key " + keyFilePath
                     + (isX509Cert ?
                        " (expected Public key, found Certificate instead)"
                        : "")
                    );
                }
            }
        }

        private static Key readPublicKeyPEM_X509(String pemKey, String kty) throws NoSuchAlgorithmException, InvalidKeySpecException, IllegalArgumentException
        {
            // Removes armor lines and CR/LF only; any other whitespace stays in and makes the
            // basic Base64 decoder throw IllegalArgumentException.
            String encodedKey = JWT.PATTERN_PEM_X509_PKCS8_BASE64_PUBLIC_KEY_EXTRACTOR.matcher(pemKey).replaceAll("");
            return readPublicKeyDER_X509(Base64.getDecoder().decode(encodedKey), kty);
        }

        private static Key readPublicKeyDER_X509(byte[] keyContent, String kty) throws NoSuchAlgorithmException, InvalidKeySpecException, IllegalArgumentException
        {
            // Expects DER-encoded SubjectPublicKeyInfo bytes.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyContent);
            KeyFactory kf = KeyFactory.getInstance(kty);
            return kf.generatePublic(keySpec);
        }

        private static Key readPrivateKeyPEM_PKCS8(String pemKey, String kty) throws NoSuchAlgorithmException, InvalidKeySpecException, IllegalArgumentException
        {
            String encodedKey = JWT.PATTERN_PEM_X509_PKCS8_BASE64_PUBLIC_KEY_EXTRACTOR.matcher(pemKey).replaceAll("");
            return readPrivateKeyDER_PKCS8(Base64.getDecoder().decode(encodedKey), kty);
        }

        private static Key readPrivateKeyDER_PKCS8(byte[] keyContent, String kty) throws NoSuchAlgorithmException, InvalidKeySpecException
        {
            assert keyContent != null;
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyContent);
            KeyFactory kf = KeyFactory.getInstance(kty);
            return kf.generatePublic(keySpec);
        }


    }
}
