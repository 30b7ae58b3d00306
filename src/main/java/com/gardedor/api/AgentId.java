package com.gardedor.api;

import com.gardedor.core.Utils;
import com.gardedor.core.contrib.Murmur3;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Id of deployed Gardedor Agent. Names longer than sizeof(AgentId.binary)-2 bytes
 * are rejected.
 */
public final class AgentId implements Comparable<AgentId>{
    private final String name;
    private final long id;    
    /**
     * Layout: byte 0 is the type value, bytes 1 to 62 hold the name bytes, and byte 63 is zero.
     * All 64 bytes are hashed into the id.
     */
    private final byte[] binary = new byte[64];
    private final AgentType type;
    
    /**
     * Matches any non-word character other than '.' and '-'. A name is accepted only if it has
     * ASCII letters, digits, '_', '.' and '-' and nothing else.
     */
    private final static String PATTERN = "[\\W&&[^\\.]&&[^-]]";
    private final static Pattern INVALID_CHARACTER = Pattern.compile(PATTERN);
    
    public enum AgentType {
        UNSPECIFIED_AGENT("UNSPECIFIED", 1),
        JVM_AGENT("JAVA", 2),
        FREE_AGENT("FREE", 3);
        
        private byte value;
        private String display;
        
        AgentType(String display, int val) {
            this.display = display;
            this.value = (byte)val;
        }
        
        public byte getV() {
            return value;
        }

        public String getDisplay() {
            return display;
        }
    }
    
    /**
     * Constructor with name and the JVM agent type.
     * @param name the name to associate with this agent.
     */
    public AgentId(String name) {
        this(name, AgentType.JVM_AGENT);
    }
    
    /**
     * Constructor with name and type supplied by the user.
     * @param name the name of the agent
     * @param type the type of the agent
     */
    public AgentId(String name, AgentType type) {
        // Validation runs before any byte is copied. An empty name, a bad character or
        // UNSPECIFIED_AGENT throws here.
        this.type = validate(name, type.getV());
        
        binary[0] = type.getV();
        binary[63] = '\0';
        // The limit applies to the byte length in the default charset, not to the character count.
        byte[] bytes = name.getBytes();
        int len = bytes.length;
        if(len > 62) {
            throw new IllegalArgumentException("Agent name too long.");
        }
        System.arraycopy(bytes, 0, binary, 1, len);
        id = getGardedorId(binary);
        
        // validate admits only ASCII characters, so under an ASCII-compatible default charset len
        // equals the character count and the whole name is kept.
        this.name = name.substring(0, len);
    }
    
    /**
     * Constructor out of a serialized AgentId
     * @param bb 
     */
    public AgentId(byte[] bb) {
        // Only a full 64-byte image is accepted. The last byte is copied and hashed as given.
        if(bb == null || bb.length!=binary.length) {
            throw new IllegalArgumentException("Invalid serialized agent Id.");
        }
        System.arraycopy(bb, 0, binary, 0, bb.length);
        id = getGardedorId(binary);
        
        byte[] bname = new byte[62];
        System.arraycopy(binary, 1, bname, 0, bname.length);
        this.name = Utils.trim(new String(bname));
        
        // The type is checked after the name is extracted. An unknown type byte throws.
        type = validate(name, binary[0]);
    }
    
    private AgentType validate(String name, byte type) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Agent name cannot be empty.");
        }
        Matcher m = INVALID_CHARACTER.matcher(name);
        if(m.find()) {
            throw new IllegalArgumentException("Invalid character found in the agent name!");
        }
        AgentType atype = AgentType.UNSPECIFIED_AGENT;
        for(AgentType at : AgentType.values()) {
            if(at.getV()==type) {
                atype = at;
                break;
            }
        }
        if(atype == AgentType.UNSPECIFIED_AGENT) {
            throw new IllegalArgumentException("Invalid agent type");
        }
        return atype;
    }
    
    /**
     * Constructor out of ByteBuffer
     * @param bb 
     */
    public AgentId(ByteBuffer bb) {
        // Uses the whole backing array and ignores position and limit.
        this(bb.array());
    }
    
    private long getGardedorId(byte[] gardedorIdBinary) {
        //hashes the binary id with Murmur3
        return Murmur3.hash64(gardedorIdBinary);
    }
    
    /**
     * Compares two Gardedor Ids by name.
     * @param o
     * @return 
     */
    @Override
    public int compareTo(AgentId o) {
        // Compares by name only, so ids of different types with the same name compare as equal.
        return this.name.compareTo(o.getName());
    }
    
    public String getIdentifier() {
        // Example: a JVM agent named "app1" gives "2app1".
        return String.format("%d%s",this.type.getV(),name);
    }
    
    /**
     * Getter for the agent's name
     * @return the name of the agent
     */
    public String getName() {
        return name;
    }
    
    /**
     * Getter for the agent's Id.
     * @return agent's id
     */
    public long getId() {
        return id;
    }
    
    /**
     * Getter method for the Id's binary representation
     * @return agent binary Id.
     */
    public byte[] getBinary() {
        // Returns the internal array. Changing it does not update the id computed at construction.
        return binary;
    }
    
    /**
     * Getter method for the type of the agent
     * @return the agent type
     */
    public AgentType getType() {
        return type;
    }
}
